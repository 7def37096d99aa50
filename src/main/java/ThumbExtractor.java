import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Reads the JPEG thumbnail that a camera stores in a photo's EXIF block, which is much cheaper
 * than decoding the photo.
 */
public class ThumbExtractor {

   /**
    * The EXIF thumbnail of the JPEG file at fileUrl, or null when it has none, cannot be read, or
    * is smaller than the screen (the photo is then decoded in full instead).
    */
   public static Image loadThumb(String fileUrl) {
      try {
         FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
         // At most 65540 bytes are read; a segment or thumbnail that runs past them is cut off by
         // the bounds below and gives null.
         byte[] data = new byte[65536 + 4];
         int len = 0;
         try {
            InputStream in = fc.openInputStream();
            int n;
            while (len < data.length && (n = in.read(data, len, data.length - len)) > 0) {
               len += n;
            }
            in.close();
         } finally {
            fc.close();
         }
         // Markers after SOI until the EXIF APP1 segment or the image data.
         int pos = 2;
         // Repeats the SOI check (FF D8) on each pass; stops when the bytes at pos are not a
         // marker or its header was not read.
         while (pos + 4 <= len && (data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8 && (data[pos] & 255) == 0xFF) {
            int marker = data[pos + 1] & 255;
            // Big-endian length that counts its own two bytes but not the marker, hence the step
            // of 2 + size.
            int size = (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255);
            // SOS: the image data follows, so no EXIF segment can come after it.
            if (marker == 0xDA) {
               return null;
            }
            // "Exif" is followed by two zero bytes, so the TIFF header starts at pos + 10.
            if (marker == 0xE1 && pos + 10 <= len && data[pos + 4] == 'E' && data[pos + 5] == 'x' && data[pos + 6] == 'i' && data[pos + 7] == 'f') {
               Image img = fromTiff(data, pos + 10, Math.min(len, pos + 2 + size));
               // A thumbnail smaller than the screen on either side is refused.
               if (img != null && img.getWidth() >= AppController.forcedWidth && img.getHeight() >= AppController.forcedHeight) {
                  return img;
               }
               return null;
            }
            pos += 2 + size;
         }
      } catch (IOException e) {
      } catch (RuntimeException e) {
      }
      return null;
   }

   /** The thumbnail that the second IFD of the TIFF block at tiff (ending at end) points to. */
   private static Image fromTiff(byte[] data, int tiff, int end) {
      boolean intel = data[tiff] == 'I';
      // TIFF offsets count from the TIFF header; the first IFD's offset is at its byte 4.
      int ifd = tiff + read(data, tiff + 4, 4, intel);
      int count = read(data, ifd, 2, intel);
      // An IFD is a 2-byte count, 12 bytes per entry, then the 4-byte offset of the next IFD; 0
      // means there is none.
      ifd = read(data, ifd + 2 + 12 * count, 4, intel);
      if (ifd == 0) {
         return null;
      }
      ifd += tiff;
      count = read(data, ifd, 2, intel);
      int offset = 0;
      int length = 0;
      for (int i = 0; i < count; i++) {
         int entry = ifd + 2 + 12 * i;
         int tag = read(data, entry, 2, intel);
         // 0x0201 and 0x0202 hold the thumbnail's offset and byte length, in the entry's bytes
         // 8..11.
         if (tag == 0x0201) {
            offset = read(data, entry + 8, 4, intel);
         } else if (tag == 0x0202) {
            length = read(data, entry + 8, 4, intel);
         }
      }
      if (offset == 0 || length == 0 || tiff + offset + length > end) {
         return null;
      }
      return Image.createImage(data, tiff + offset, length);
   }

   private static int read(byte[] data, int pos, int bytes, boolean intel) {
      int v = 0;
      for (int i = 0; i < bytes; i++) {
         // Little-endian bytes are taken last first, e.g. 34 12 gives 0x1234.
         int b = data[intel ? pos + bytes - 1 - i : pos + i] & 255;
         v = v << 8 | b;
      }
      return v;
   }
}
