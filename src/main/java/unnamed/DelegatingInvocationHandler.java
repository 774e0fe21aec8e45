/*
 * Forwards calls made on a dynamic proxy to an AssetPathHandler. It resolves a same-named method
 * with the same parameter types on the proxied type, as AssetPathHandler's class loader sees it,
 * and invokes that method reflectively.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DelegatingInvocationHandler implements InvocationHandler {

    public final AssetPathHandler mDelegate;

    public DelegatingInvocationHandler(AssetPathHandler delegate) {
        mDelegate = delegate;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        AssetPathHandler delegate = mDelegate;
        ClassLoader appClassLoader = AssetPathHandler.class.getClassLoader();
        try {
            Method hostMethod;
            // Resolve the same method on the class as seen by the app's class loader.
            hostMethod = Class.forName(method.getDeclaringClass().getName(),
                    true  /* initialize */, appClassLoader).getDeclaredMethod(
                            method.getName(), method.getParameterTypes());
            return hostMethod.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so proxy callers see the delegate's own exception.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
