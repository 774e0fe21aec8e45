/*
 * Builds the single WebViewProviderFactory once, when the class is first initialized. It wraps the
 * glue's InvocationHandler in a boundary-interface proxy inside AssetPathHandler.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * Sets up the Factory, and manages compatibility when no factory is found.
 */
public abstract class FactoryHolder {

    public static final WebViewProviderFactory factory;

    static {
        WebViewProviderFactory wvFactory;
        try {
            InvocationHandler reflectionHandler = WebViewSupport.createFactoryHandler();
            wvFactory = new AssetPathHandler(
                    (WebViewProviderFactoryBoundaryInterface)
                    WebViewSupport.createProxy(
                            WebViewProviderFactoryBoundaryInterface.class,
                            reflectionHandler));
        } catch (ClassNotFoundException e) {
            // A missing glue class selects NoOpProviderFactory. Any other reflection failure makes
            // class initialization fail, so every later use of factory fails too.
            wvFactory = new NoOpProviderFactory();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        factory = wvFactory;
    }
}
