/*
 * A widget that shows one image, optionally run through a filter chain, and draws a shared
 * selection frame while it is enabled and focused. Setting an image from bytes, from an Image or
 * from another sticker fills sourceHolder at the requested or natural size; rebuildPreview then
 * derives previewHolder, which paint centres inside drawWidth by drawHeight. Rotation, zoom,
 * bounds and the animation flags are state held for RenderThread, and static package accessors let
 * other classes read or set the private parts. Saved stickers are listed by id in
 * AppController.stickers, with image data stored in settings under names built from the id.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StickerView extends BoxWidget {
   private ImageScaler sourceHolder;
   private ImageScaler previewHolder = null;
   /**
    * Static, so every sticker shares one frame image; it is built by the first instance to be
    * initialised.
    */
   private static Image frameImage;
   private static int frameMargin;
   private String filterString;
   public int rotation = 0;
   public int zoom = 100;
   public int drawWidth;
   public int drawHeight;
   private int boundsW;
   private int boundsH;
   /**
    * Set by startAnimation and animateNow, cleared by stopAnimation, and read from outside through
    * isAnimating.
    */
   private boolean animating;
   private boolean running = false;
   private boolean zoomEnabled = true;
   private RenderThread worker;
   public Image previewImage = null;
   public String label = "";
   public int stickerId = -1;
   /**
    * Kept only when the image came from setImageBytes; setImage resets it to null.
    */
   public byte[] imageBytes = null;

   public StickerView() {
      this.setImageSized(null, -1, -1);
   }

   public StickerView(Image image, int width, int height) {
      this.setImageSized(image, width, height);
   }

   private void setImageSized(Image image, int width, int height) {
      this.initImage(image, width, height, 0);
   }

   /**
    * With a null image the holders are never created, so paint returns early, and getSourceImage
    * or rebuildPreview would dereference null.
    */
   private void initImage(Image image, int width, int height, int unused) {
      // the selection frame is built once and shared by all stickers
      if (frameImage == null) {
         int size = AppController.scaleX(18);
         frameMargin = size / 3;
         ImageComposer.begin(size, size);
         ImageComposer.setColors(new GradientShader(-33024), new GradientShader(-33024), new GradientShader(0));
         ImageComposer.drawRoundRect(3 * size, 3 * size, 20, 0, 0);
         frameImage = ImageComposer.finish();
         frameImage = ImageComposer.makeFrame(frameImage, frameImage, frameMargin, frameMargin);
      }

      this.index = 5;
      if (image == null) {
         return;
      }

      this.sourceHolder = new ImageScaler();
      // Passing -1 for both sizes keeps the image's own size, and rescaling is skipped when the
      // image already has the requested size.
      if (width != -1 && height != -1) {
         this.width = width;
         this.height = height;
         if (image.getWidth() == width && image.getHeight() == height) {
            this.sourceHolder.setImage(image);
         } else {
            this.sourceHolder.setImage(ImageScaler.scale(image, this.width, this.height, 1, false));
         }
      } else {
         this.width = image.getWidth();
         this.height = image.getHeight();
         this.sourceHolder.setImage(image);
      }

      // Resets the draw size, frame bounds and position to the image, which is why setImage and
      // setImageBytes restore the old position afterwards.
      this.drawWidth = this.width;
      this.drawHeight = this.height;
      this.boundsW = this.drawWidth;
      this.boundsH = this.drawHeight;
      this.x = 0;
      this.y = 0;
      this.rebuildPreview();
   }

   public void setImageBytes(byte[] bytes) {
      int oldX = this.x;
      int oldY = this.y;
      this.imageBytes = bytes;
      // The bytes are stored before decoding; Image.createImage throws if they do not decode,
      // leaving imageBytes set and the old image in place.
      this.setImageSized(Image.createImage(bytes, 0, bytes.length), -1, -1);
      this.setPosition(oldX, oldY);
   }

   public void setImage(Image image) {
      this.imageBytes = null;
      int oldX = this.x;
      int oldY = this.y;
      this.setImageSized(image, -1, -1);
      this.setPosition(oldX, oldY);
   }

   public void paint(Graphics graphics, int offsetX, int offsetY) {
      if (this.previewHolder == null) {
         return;
      }

      Image preview = this.previewHolder.getImage();
      if (preview == null) {
         return;
      }

      // Centres the preview in the draw area. Example: drawWidth 100 and a preview 60 wide give
      // left = x + 20 + offsetX.
      int left = this.x + (this.drawWidth - preview.getWidth()) / 2 + offsetX;
      int top = this.y + (this.drawHeight - preview.getHeight()) / 2 + offsetY;
      graphics.drawImage(preview, left, top, Graphics.TOP | Graphics.LEFT);
      if (this.enabled && this.focused) {
         // The frame takes the preview's top-left corner but the boundsW by boundsH size, which
         // can differ from the preview's size.
         ImageComposer.drawFrame(graphics, frameImage, frameMargin, left, top, this.boundsW, this.boundsH);
      }

   }

   public String getFilterString() {
      return this.filterString;
   }

   public void setFilterString(String filterString) {
      this.filterString = filterString;
   }

   /**
    * Reuses one preview holder. A null filter string is replaced by the first filter definition,
    * and the source is shown unfiltered on that call; later calls pass that stored string to the
    * filter chain.
    */
   public void rebuildPreview() {
      if (this.previewHolder == null) {
         this.previewHolder = new ImageScaler();
      }

      if (this.filterString == null) {
         this.filterString = ImageFilters.filterDefs[0];
         this.previewHolder.setImage(this.sourceHolder.getImage());
      } else {
         this.previewHolder.setImage(ImageFilters.applyFilterChain(this.filterString, this.sourceHolder.getImage(), false, true));
      }

   }

   public Image getSourceImage() {
      return this.sourceHolder.getImage();
   }

   public Image getPreviewImage() {
      return this.previewHolder.getImage();
   }

   /**
    * Runs a new RenderThread concurrently. animateNow instead calls run on the caller's thread,
    * blocks until it returns, and then clears the flags.
    */
   public void startAnimation() {
      this.zoomEnabled = true;
      this.animating = true;
      this.worker = new RenderThread(this);
      this.worker.start();
   }

   public void stopAnimation() {
      this.animating = false;
   }

   /**
    * A negative delta re-enables zooming, so zooming out works even after setZoomEnabled(false).
    * The result is clamped to 15..300; for example, 290 + 20 ends at 300.
    */
   public void adjustZoom(int delta) {
      if (delta < 0) {
         this.zoomEnabled = true;
      }

      if (this.zoomEnabled) {
         this.zoom += delta;
      }

      if (this.zoom < 15) {
         this.zoom = 15;
      }

      if (this.zoom > 300) {
         this.zoom = 300;
      }

   }

   public void rotate(int degrees) {
      this.rotation += degrees;
      // Java's % keeps the sign, so -90 stays -90 here and the loop below lifts it to 270.
      this.rotation %= 360;

      while(this.rotation < 0) {
         this.rotation += 360;
      }

   }

   public void animateNow() {
      this.running = true;
      this.animating = true;
      this.worker = new RenderThread(this);
      this.worker.run();
      this.worker = null;
      this.running = false;
      this.animating = false;
   }

   /**
    * Returns without writing anything if the id is already listed. Otherwise it stores both images
    * and then saves the updated list; for id 7 the names are sticker_7_preview.png and
    * sticker_7.png.
    */
   public static void saveSticker(byte[] previewData, byte[] imageData, int id) {
      for(int i = 0; i < AppController.stickers.size(); ++i) {
         if (((Integer)AppController.stickers.elementAt(i)).intValue() == id) {
            return;
         }
      }

      String baseName = "sticker_" + id;
      AppController.saveSetting(baseName + "_preview.png", previewData);
      AppController.saveSetting(baseName + ".png", imageData);
      AppController.stickers.addElement(new Integer(id));
      AppController.saveSetting("comeks_stickers", AppController.stickers);
   }

   /**
    * Removes only the first list entry with a matching id; an id that is not listed does nothing.
    */
   public static void deleteSticker(StickerView sticker) {
      for(int i = 0; i < AppController.stickers.size(); ++i) {
         if (((Integer)AppController.stickers.elementAt(i)).intValue() == sticker.stickerId) {
            removeSticker(i);
            return;
         }
      }

   }

   /**
    * Ignores an out-of-range position or a negative id. The list is saved before the records are
    * deleted, and each delete has its own catch, so a failed delete does not stop the ones after
    * it.
    */
   public static void removeSticker(int position) {
      if (position >= 0 && position < AppController.stickers.size()) {
         Integer entry = (Integer)AppController.stickers.elementAt(position);
         if (entry == null) {
            return;
         }

         int id = entry.intValue();
         if (id < 0) {
            return;
         }

         AppController.stickers.removeElementAt(position);
         AppController.saveSetting("comeks_stickers", AppController.stickers);
         AutoSaveStore store = new AutoSaveStore();

         try {
            store.deleteRecord("sticker_" + id + ".png");
         } catch (Exception e) {
         }

         try {
            store.deleteRecord("sticker_" + id + "_preview.png");
         } catch (IOException e) {
         }

         try {
            store.deleteRecord("sticker_" + id + ".xml");
         } catch (IOException e) {
         }
      }
   }

   /**
    * A negative stickerId marks a sticker that has no stored images, so nothing is loaded.
    */
   public void loadPreview() {
      if (this.stickerId < 0) {
         return;
      } else {
         this.previewImage = loadStickerImage("sticker_" + this.stickerId + "_preview.png");
      }
   }

   /**
    * The preview is cleared first; if the full image cannot be loaded, previewImage stays null and
    * the current image is kept.
    */
   public void loadFullImage() {
      this.previewImage = null;
      if (this.stickerId < 0) {
         return;
      } else {
         Image image = loadStickerImage("sticker_" + this.stickerId + ".png");
         if (image != null) {
            this.setImage(image);
         }

      }
   }

   /**
    * Tries the name as an application resource first, then as bytes stored in settings; a failed
    * decode leaves null, which callers treat as nothing loaded.
    */
   private static Image loadStickerImage(String name) {
      Image image = null;

      try {
         image = Image.createImage("/" + name);
      } catch (IOException e) {
      }

      if (image == null) {
         byte[] data = (byte[])AppController.getSetting(name);
         if (data != null) {
            try {
               image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
         }
      }

      return image;
   }

   /**
    * Shares the other sticker's source image at its natural size; filter, zoom and rotation are
    * not copied, and id and label are set after because setImageSized does not touch them.
    */
   public void copyFrom(StickerView other) {
      this.setImageSized(other.sourceHolder.getImage(), -1, -1);
      this.stickerId = other.stickerId;
      this.label = other.label;
   }

   static boolean isAnimating(StickerView sticker) {
      return sticker.animating;
   }

   static boolean isRunning(StickerView sticker) {
      return sticker.running;
   }

   static ImageScaler getPreviewHolder(StickerView sticker) {
      return sticker.previewHolder;
   }

   /**
    * Like the other static setters here, returns the value it assigned.
    */
   static ImageScaler setPreviewHolder(StickerView sticker, ImageScaler holder) {
      return sticker.previewHolder = holder;
   }

   static ImageScaler getSourceHolder(StickerView sticker) {
      return sticker.sourceHolder;
   }

   static int setBoundsW(StickerView sticker, int width) {
      return sticker.boundsW = width;
   }

   static int setBoundsH(StickerView sticker, int height) {
      return sticker.boundsH = height;
   }

   static boolean setZoomEnabled(StickerView sticker, boolean enabled) {
      return sticker.zoomEnabled = enabled;
   }
}
