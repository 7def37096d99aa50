import javax.microedition.lcdui.Image;

/**
 * Plain data holder for a sticker's image, its scaled copy and crop values. posY and alpha start
 * at 0.
 */
public class StickerItem {
	public int width;
	public int height;
	public int posX;
	public int posY;
	public String assetPath;
	public Image image;
	public byte[] imageBytes;
	public Image scaledImage;
	public byte[] scaledBytes;
	public int cropX;
	public int cropY;
	public int cropWidth;
	public int alpha;

	public StickerItem() {
		this.posY = 0;
		this.image = null;
		this.imageBytes = null;
		this.scaledImage = null;
		this.scaledBytes = null;
		this.alpha = 0;
	}
}
