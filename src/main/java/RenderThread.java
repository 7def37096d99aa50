/**
 * Low-priority loop that, while its StickerView is animating, re-renders the view's rotated and
 * zoomed preview into the view's preview holder and updates its bounds. Each pass renders only
 * when rotation or zoom differs from the last render, or when the view is running with a
 * non-identity transform, then repaints the image editor. It exits once the view is running,
 * otherwise sleeps 150 ms, and raises the shared AppController.activeThreads on entry and lowers
 * it on exit.
 */
class RenderThread extends Thread {

	int						lastRotation;
	int						lastZoom;
	ImageScaler			buffer;

	private final StickerView	owner;

	RenderThread(final StickerView owner) {
		this.owner = owner;
		this.setPriority(MIN_PRIORITY);

		lastRotation = owner.rotation;
		lastZoom = owner.zoom;
		buffer = new ImageScaler();
	}

	public void run() {
		AppController.activeThreads++;
		main_loop: while (StickerView.isAnimating(owner)) {
			// Update preview when necessary
			if (lastRotation != owner.rotation ||
				lastZoom != owner.zoom ||
				(StickerView.isRunning(owner) && (lastRotation != 0 || lastZoom != 100))) {
				// Recorded before rendering, so a change made during the render is caught on the
				// next pass.
				lastRotation = owner.rotation;
				lastZoom = owner.zoom;

				try {
					// Re-create preview holder
					if (StickerView.getPreviewHolder(owner) == null)
						StickerView.setPreviewHolder(owner, new ImageScaler());
					// Target size scales the draw size by the zoom percent, e.g. 200 * 150 / 100 =
					// 300 pixels.
					StickerView.getPreviewHolder(owner).setImage(ImageScaler.transform(	StickerView.getSourceHolder(owner).getImage(),
																			buffer,
																			owner.drawWidth * owner.zoom / 100,
																			owner.drawHeight * owner.zoom / 100,
																			owner.rotation,
																			false,
																			true));
					StickerView.setBoundsW(owner, StickerView.getPreviewHolder(owner).getImage().getWidth());
					StickerView.setBoundsH(owner, StickerView.getPreviewHolder(owner).getImage().getHeight());
				} catch (java.lang.OutOfMemoryError error) {
					// Preview is turned off and adjustZoom(-5) is called; if that changes
					// owner.zoom, the next pass renders again at the new value.
					AppController.previewEnabled = false;
					Runtime.getRuntime().gc();
					StickerView.setZoomEnabled(owner, false);
					owner.adjustZoom(-5);
				} catch (java.lang.NullPointerException error) {
					AppController.previewEnabled = false;
					Runtime.getRuntime().gc();
					owner.adjustZoom(-5);
				}
				if (AppController.imageEditor != null) {
					// Refresh the layers
					AppController.imageEditor.requestRepaint();
					AppController.imageEditor.flushRepaints();
				}
			}

			// Stop when signalled, otherwise wait for a state change
			if (StickerView.isRunning(owner)) {
				// Free the preview memory
				break main_loop;
			} else {
				// Sleep
				if (lastRotation == owner.rotation && lastZoom == owner.zoom) {
					// Sleeps only when nothing changed during the render; otherwise the loop
					// renders again at once.
					try {
						sleep(150);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		buffer = null;
		Runtime.getRuntime().gc();
		AppController.activeThreads--;
	}
}
