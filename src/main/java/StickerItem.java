import javax.microedition.lcdui.Image;

/**
 * Plain data holder for a sticker's image, its scaled copy and crop values. userFolder and alpha start
 * at 0.
 */
public class StickerItem {
	public int width;
	public int height;
	public int posX;
	public int userFolder;
	public String name;
	public Image image;
	public byte[] imageBytes;
	public Image scaledImage;
	public byte[] scaledBytes;
	public int cropX;
	public int cropY;
	public int cropWidth;
	public int alpha;

	public StickerItem() {
		this.userFolder = 0;
		this.image = null;
		this.imageBytes = null;
		this.scaledImage = null;
		this.scaledBytes = null;
		this.alpha = 0;
	}
}
