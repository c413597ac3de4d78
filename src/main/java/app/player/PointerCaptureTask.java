/*
 * Runnable that asks the host surface's view for pointer capture when it is executed.
 */
package app.player;

public final class PointerCaptureTask implements Runnable {
    public final SurfaceOwner host;

    public PointerCaptureTask(SurfaceOwner host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.surface.getView().requestPointerCapture();
    }
}
