/*
 * Runs one of two jobs, chosen by kind. Kind 0 fetches version info and posts the outcome to the
 * owner's main handler as an UpdateDownloadTask. Any other kind opens the downloads page in a
 * browser.
 */
package unnamed;

public final class TaskRunnable implements Runnable {
  public final int kind;

    public final UpdateChecker owner;

    public TaskRunnable(UpdateChecker owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String error = null;
                UpdateInfo info = null;
                try {
                    // Any exception from the fetch becomes the error message with info left null.
                    // The post below always happens, on success or on failure.
                    info = UpdateChecker.fetchVersionInfo();
                } catch (Exception e) {
                    error = "بررسی انجام نشد. اتصال اینترنت را بررسی کنید.";
                }
                owner.mainHandler.post(new UpdateDownloadTask(owner, error, info));
                break;
            default:
                owner.openInBrowser("https://portal.example/downloads/apps/");
                break;
        }
    }
}
