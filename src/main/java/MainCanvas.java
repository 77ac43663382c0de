import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Drawable, Updatable, Tickable, Runnable {
    static int scrollY;
    static int cursorY3;
    private static int dataOffset;
    static int frameCounter;
    private static int[] animD;
    private static byte[] archiveBytes;
    public static int currentLevel2;
    private static Image logoImage;
    static Graphics imageGraphics;
    private static byte[] decodeBuffer;
    static int gravityX;
    static int enemyCount;
    private static long archiveSeed;
    private static boolean[] statusFlags;
    private static String[] textLines;
    static boolean paused;
    private static String basePath;
    private static short[][] fontTable;
    private static short[][] iconTable;
    private static boolean flagH;
    public static boolean repaintPending;
    private static boolean[][] cellFlags;
    private static boolean[] optionFlags;
    private static String currentResource;
    private static Unit heroActor;
    private static Unit currentSprite;
    private static Unit currentMenuItem;
    private static Sprite2 cutsceneSprite;
    private Sprite2 bitSource;
    private static Unit activeBlock;
    private static boolean[] visibleFlags;
    private static boolean[] activeFlags;
    private static Image[] images;
    public static Sprite[] sprites;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics2 = null;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static InputStream resourceStream;
    private static boolean compressedFlag;
    private static byte[][] byteRows;
    private static byte[] inputBuffer;
    private static long rangeRange;
    private static long codeValue;
    private static int inputPos;
    private static short[] probabilities;
    private static int bytesRead = 0;
    private static int soundCount;
    private static String charset = "UTF-8";
    private static byte[] encodedBytes;
    private static int[] encodedOffsets;
    private static String[] languageNames;
    private static String englishCode = "EN";
    private static String germanCode = "DE";
    private static String countryCode = "FR";
    private static String countryCodeIt = "IT";
    private static String langES = "ES";
    private static String brazilCode = "BR";
    private static String langPT = "PT";
    private static String japaneseCode = "JP";
    private static String chineseCode = "CN";
    private static String countryCodeKr = "KR";
    private static String langRU = "RU";
    private static String langTR = "TR";
    private static String langPL = "PL";
    private static String czechCode = "CZ";
    private static String dutchCode = "NL";
    private static int langCount;
    private static int[] langOffsets;

    /**
     * Runs once; later calls keep the rows already loaded. The stream field is saved and restored
     * so a stream the caller had open stays current.
     */
    private static void loadArchive(String path) {
        if (byteRows == null) {
            InputStream previousStream = resourceStream;
            resourceStream = GameCanvas.openResource(path);
            // Layout is a row count followed by each row's length and bytes.
            int count = GameCanvas.readShort();
            byteRows = new byte[count][];
            for (int i = 0; i < count; ++i) {
                int length = GameCanvas.readShort();
                GameCanvas.byteRows[i] = new byte[length];
                GameCanvas.readFully(GameCanvas.byteRows[i], 0, length);
            }
            try {
                resourceStream.close();
            }
            catch (Exception exception) {
            }
            resourceStream = previousStream;
        }
    }

    /**
     * loadArchive must have run first, or byteRows is null here. An index past the end, a negative
     * one or a decoding failure all give "".
     */
    static String getArchiveString(int index) {
        if (index >= byteRows.length) {
            return "";
        }
        try {
            return new String(byteRows[index], "UTF-8");
        }
        catch (Exception exception) {
            return "";
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // Probabilities are 11-bit (2048 stands for 1.0), so the range is split at (range >> 11) *
        // p; a bit below the bound is 0, otherwise 1.
        long scaledRange = rangeRange >> 11;
        long bound = scaledRange * (long)probabilities[index];
        if (codeValue < bound) {
            rangeRange = bound;
            // This parses as (2048 - p) >> 5, so p moves 1/32 of the way toward 2048, e.g. 1024
            // becomes 1056.
            probabilities[index] += 2048 - probabilities[index] >> 5;
            // Once the range drops below 2^24, one more input byte is shifted in, so inputBuffer
            // must hold enough bytes past inputPos or the read throws.
            if (rangeRange < 16777216L) {
                codeValue = codeValue << 8 | (long)(0xFF & inputBuffer[inputPos++]);
                rangeRange <<= 8;
            }
            return 0;
        }
        rangeRange -= bound;
        codeValue -= bound;
        // After a 1, p loses 1/32 of itself, e.g. 1024 becomes 992.
        probabilities[index] -= probabilities[index] >> 5;
        if (rangeRange < 16777216L) {
            codeValue = codeValue << 8 | (long)(0xFF & inputBuffer[inputPos++]);
            rangeRange <<= 8;
        }
        return 1;
    }

    /**
     * Bit-tree decode, most significant bit first: value starts at 1 and each bit picks a child,
     * so slots base+1 to base+2^bitCount-1 are used. For 3 bits 1,0,1 value goes 1, 3, 6, 13, and
     * 13 - 8 gives 5.
     */
    private static int decodeBits(int base, int bitCount) {
        int value = 1;
        int remaining = bitCount;
        while (remaining > 0) {
            value = (value << 1) + GameCanvas.decodeBit(base + value);
            --remaining;
        }
        return value - (1 << bitCount);
    }

    /**
     * Returns 0-7 from a low tree, 8-15 from a mid tree or 16-271 from a 256-entry high tree. base
     * and base+1 are the two choice bits, and each posState owns 8 slots in the low and mid trees,
     * so posState must stay below 16.
     */
    private static int decodeLength(int base, int posState) {
        if (GameCanvas.decodeBit(base) == 0) {
            return GameCanvas.decodeBits(base + 2 + (posState << 3), 3);
        }
        if (GameCanvas.decodeBit(base + 1) == 0) {
            return 8 + GameCanvas.decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + GameCanvas.decodeBits(base + 258, 8);
    }

    /**
     * Same tree walk as decodeBits, but the first bit decoded is the lowest bit of the result:
     * bits 1,1,0 give 3.
     */
    private static int decodeReverseBits(int base, int bitCount) {
        int index = 1;
        int result = 0;
        int bit = 0;
        while (bit < bitCount) {
            int decoded = GameCanvas.decodeBit(base + index);
            index = (index << 1) + decoded;
            result |= decoded << bit;
            ++bit;
        }
        return result;
    }

    /**
     * null selects the back buffer.
     */
    private static void setCurrentGraphics(Graphics graphics) {
        if (graphics == null) {
            screenGraphics = backGraphics2;
        } else {
            screenGraphics = graphics;
        }
    }

    static final void idle() {
    }

    private static void setColor(int color) {
        screenGraphics.setColor(color);
    }

    /**
     * Each component must be 0-255, or it spills into the neighbouring channel.
     */
    private static void setColorRgb(int red, int green, int blue) {
        screenGraphics.setColor(0xFF000000 | red << 16 | green << 8 | blue);
    }

    private static int getCurrentClipX() {
        Graphics graphics;
        return (graphics = screenGraphics).getClipX();
    }

    private static int getCurrentClipY() {
        Graphics graphics;
        return (graphics = screenGraphics).getClipY();
    }

    private static int getCurrentClipWidth() {
        Graphics graphics;
        return (graphics = screenGraphics).getClipWidth();
    }

    private static int getCurrentClipHeight() {
        Graphics graphics;
        return (graphics = screenGraphics).getClipHeight();
    }

    static final void setClipRect(int x, int y, int width, int height) {
        GameCanvas.setClip(screenGraphics, x, y, width, height);
    }

    static final int getClipX2(Graphics graphics) {
        Graphics graphics2 = graphics;
        return graphics2.getClipX();
    }

    static final int getClipY2(Graphics graphics) {
        Graphics graphics2 = graphics;
        return graphics2.getClipY();
    }

    static final int getClipWidth2(Graphics graphics) {
        Graphics graphics2 = graphics;
        return graphics2.getClipWidth();
    }

    static final int getClipHeight2(Graphics graphics) {
        Graphics graphics2 = graphics;
        return graphics2.getClipHeight();
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics graphics) {
        return graphics != null;
    }

    private static void drawLineCurrent(int x1, int y1, int x2, int y2) {
        GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillScreen(int x, int y, int width, int height) {
        GameCanvas.fillRect(screenGraphics, 0, 0, 176, 205);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRect(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
    }

    /**
     * Exceptions from drawImage are ignored, so a failed draw leaves the target unchanged.
     */
    private static void drawImageSafe(Graphics graphics, Image image, int x, int y, int anchor, boolean flag) {
        try {
            graphics.drawImage(image, x, y, anchor);
        }
        catch (Exception exception) {
        }
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgb(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        GameCanvas.drawRgbTransformed(graphics, rgb, offset, scanLength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawRgbTransformed(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean reserved, int transform) {
        if (transform != 0) {
            // bit 4 of the transform swaps the width and the height
            if ((transform & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
                scanLength = width;
            }
            rgb = Sprite.transform(rgb, width, height, transform);
        }
        // The back buffer is limited by the screen size; any other target by the far edge of its
        // clip.
        if (graphics == backGraphics2) {
            GameCanvas.drawRgbClipped(graphics, screenWidth, screenHeight, rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
            return;
        }
        GameCanvas.drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Works in untranslated coordinates, so every exit path must restore the translation.
     */
    private static void drawRgbClipped(Graphics graphics, int limitX, int limitY, int[] rgb, int scanLength, int column, int row, int x, int y, int width, int height, boolean processAlpha) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        int drawX = x + translateX;
        int drawY = y + translateY;
        int offset = column + row * scanLength;
        // Nothing is drawn when the rectangle lies wholly outside 0..limit.
        if (drawX >= limitX || drawX + width <= 0 || drawY >= limitY || drawY + height <= 0) {
            graphics.translate(translateX, translateY);
            return;
        }
        int clipX = GameCanvas.getCurrentClipX();
        int clipY = GameCanvas.getCurrentClipY();
        int clipWidth = GameCanvas.getCurrentClipWidth();
        int clipHeight = GameCanvas.getCurrentClipHeight();
        if (clipX >= limitX || clipX + clipWidth <= 0 || clipY >= limitY || clipY + clipHeight <= 0) {
            graphics.translate(translateX, translateY);
            return;
        }
        if (drawX <= 0) {
            // Left trim: drawX -5 skips 5 source pixels and narrows the width by 5.
            offset -= drawX;
            width += drawX;
            drawX = 0;
        }
        if (drawX + width >= limitX) {
            width = limitX - drawX;
        }
        if (drawY + height >= limitY) {
            height = limitY - drawY;
        }
        if (drawY <= 0) {
            // Top trim skips whole source rows, scanLength pixels each.
            offset -= drawY * scanLength;
            height += drawY;
            drawY = 0;
        }
        if (offset > 0) {
            // move the visible pixels to the start of the array
            int length = rgb.length;
            int target = 0;
            for (int source = offset; source < length; ++source) {
                rgb[target++] = rgb[source];
            }
            offset = 0;
        }
        graphics.drawRGB(rgb, offset, scanLength, drawX, drawY, width, height, processAlpha);
        graphics.translate(translateX, translateY);
    }

    static final int getDisplayColor(int color) {
        return screenGraphics.getDisplayColor(0xFF00FF);
    }

    public static final Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    public static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static final Graphics getImageGraphics(Image image) {
        return image.getGraphics();
    }

    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    // Header byte: high nibble is the element size, bit 3 selects a 16-bit length,
    // low bits give the array type (0..2 plain arrays, otherwise nested arrays).
    private static Object readObject(InputStream inputStream) {
        Object result = null;
        try {
            int header = GameCanvas.readByte(inputStream);
            int elementSize = header >> 4;
            int type = header & 7;
            int length = (header & 8) != 0 ? GameCanvas.readShort(inputStream) : GameCanvas.readByte(inputStream);
            switch (type) {
                case 0: {
                    byte[] byteArray = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        byteArray[i] = (byte)GameCanvas.readByte(inputStream);
                    }
                    result = byteArray;
                    break;
                }
                case 1: {
                    short[] shortArray = new short[length];
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            shortArray[i] = (byte)GameCanvas.readByte(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            shortArray[i] = (short)GameCanvas.readShort(inputStream);
                        }
                    }
                    result = shortArray;
                    break;
                }
                case 2: {
                    int[] intArray = new int[length];
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = (byte)GameCanvas.readByte(inputStream);
                        }
                    } else if (elementSize == 1) {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = (short)GameCanvas.readShort(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = GameCanvas.readInt(inputStream);
                        }
                    }
                    result = intArray;
                    break;
                }
                default: {
                    Object[] objectArray;
                    switch (type & 3) {
                        case 0: {
                            // elementSize 2 builds an array of plain arrays; any other size builds
                            // one more level, each element read recursively.
                            objectArray = elementSize == 2 ? (Object[])new byte[length][] : (Object[])new byte[length][][];
                            break;
                        }
                        case 1: {
                            objectArray = elementSize == 2 ? (Object[])new short[length][] : (Object[])new short[length][][];
                            break;
                        }
                        default: {
                            objectArray = elementSize == 2 ? (Object[])new int[length][] : (Object[])new int[length][][];
                        }
                    }
                    for (int i = 0; i < length; ++i) {
                        objectArray[i] = GameCanvas.readObject(inputStream);
                    }
                    result = objectArray;
                    break;
                }
            }
        }
        catch (Exception exception) {
        }
        return result;
    }

    /**
     * At end of stream read() gives -1, which is returned uncounted rather than thrown.
     */
    private static int readByte(InputStream inputStream) throws IOException {
        int value;
        if ((value = inputStream.read()) >= 0) {
            ++bytesRead;
        }
        return value;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    private static int readShort(InputStream inputStream) throws IOException {
        return GameCanvas.readByte(inputStream) & 0xFF | (GameCanvas.readByte(inputStream) & 0xFF) << 8;
    }

    private static int readInt(InputStream inputStream) throws IOException {
        return GameCanvas.readByte(inputStream) & 0xFF | (GameCanvas.readByte(inputStream) & 0xFF) << 8 | ((GameCanvas.readByte(inputStream) & 0xFF) << 16 | (GameCanvas.readByte(inputStream) & 0xFF) << 24);
    }

    /**
     * bytesRead always advances by the full length, even if the loop stops early on an exception.
     */
    private static int readFully(InputStream inputStream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = inputStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception exception) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Indices 0 to 14 map to two-letter codes; any other index gives null.
     */
    private static String getLanguageCode(int index) {
        switch (index) {
            case 0: {
                return englishCode;
            }
            case 1: {
                return germanCode;
            }
            case 2: {
                return countryCode;
            }
            case 3: {
                return countryCodeIt;
            }
            case 4: {
                return langES;
            }
            case 5: {
                return brazilCode;
            }
            case 6: {
                return langPT;
            }
            case 7: {
                return japaneseCode;
            }
            case 8: {
                return chineseCode;
            }
            case 9: {
                return countryCodeKr;
            }
            case 10: {
                return langRU;
            }
            case 11: {
                return langTR;
            }
            case 12: {
                return langPL;
            }
            case 13: {
                return czechCode;
            }
            case 14: {
                return dutchCode;
            }
        }
        return null;
    }

    /**
     * encodedOffsets[0] stays 0 and entry i spans offsets[i] to offsets[i+1], so the last offset
     * is the total byte count. The return value counts those bytes plus 4 per offset: 3 entries in
     * 40 bytes give 40 + 16 = 56.
     */
    private static int readStringTable(InputStream inputStream) {
        try {
            soundCount = GameCanvas.readInt(inputStream);
            encodedOffsets = new int[soundCount + 1];
            for (int i = 1; i < soundCount + 1; ++i) {
                GameCanvas.encodedOffsets[i] = GameCanvas.readInt(inputStream);
            }
            encodedBytes = new byte[GameCanvas.encodedOffsets[soundCount]];
            GameCanvas.readFully(inputStream, encodedBytes, 0, GameCanvas.encodedBytes.length);
        }
        catch (Exception exception) {
        }
        return GameCanvas.encodedBytes.length + (soundCount + 1 << 2);
    }

    private static void loadLocalizedText(String archiveName, int entry) {
        // The old table is dropped before the archive is opened, so a failed load leaves an empty
        // table, not stale text.
        GameCanvas.clearStringTable();
        GameCanvas.openArchive(archiveName);
        GameCanvas.readSize(entry);
        if (compressedFlag) {
            // A compressed entry is decoded whole into memory and parsed from there.
            byte[] data = GameCanvas.decodeResource(entry);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            GameCanvas.readStringTable(stream);
        } else {
            GameCanvas.readStringTable(resourceStream);
        }
        GameCanvas.closeArchive();
    }

    /**
     * Handles 1- to 3-byte sequences only; a 4-byte, malformed or truncated sequence makes the
     * whole result "". One char per input byte is always enough room. Example: 0xC3 0xA9 gives
     * 0xE9.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int charCount = 0;
        int pos = offset;
        int end = offset + length;
        while (pos < end) {
            if ((bytes[pos] & 0x80) == 0) {
                chars[charCount++] = (char)bytes[pos++];
                continue;
            }
            if ((bytes[pos] & 0xE0) == 224 && pos + 2 < end && (bytes[pos + 1] & 0xC0) == 128 && (bytes[pos + 2] & 0xC0) == 128) {
                chars[charCount++] = (char)((bytes[pos] & 0xF) << 12 | (bytes[pos + 1] & 0x3F) << 6 | bytes[pos + 2] & 0x3F);
                pos += 3;
                continue;
            }
            if ((bytes[pos] & 0xC0) == 192 && pos + 1 < end && (bytes[pos + 1] & 0xC0) == 128) {
                chars[charCount++] = (char)((bytes[pos] & 0x1F) << 6 | bytes[pos + 1] & 0x3F);
                pos += 2;
                continue;
            }
            return "";
        }
        return new String(chars, 0, charCount);
    }

    private static String getTableString(int index) {
        try {
            int length;
            // An empty entry gives null, not "", and so does an index outside the table.
            if ((length = encodedOffsets[index + 1] - encodedOffsets[index]) == 0) {
                return null;
            }
            // Other charsets go through the platform decoder.
            if (!charset.equals("UTF-8")) {
                return new String(encodedBytes, encodedOffsets[index], length, charset);
            }
            return GameCanvas.decodeUtf8(encodedBytes, encodedOffsets[index], length);
        }
        catch (Exception exception) {
            return null;
        }
    }

    private static void clearStringTable() {
        if (languageNames != null) {
            for (int i = 0; i < soundCount; ++i) {
                languageNames[i] = null;
            }
            languageNames = null;
        }
        encodedOffsets = null;
        encodedBytes = null;
        soundCount = 0;
    }

    // Replaces the placeholders "%s0" to "%s9" with the matching arguments.
    private static String formatString(String format, String[] args) {
        String result = "";
        // 37 is '%'. A string without one comes back as the same object.
        if (format.indexOf(37) < 0) {
            return format;
        }
        int copyStart = 0;
        int search = 0;
        do {
            int argIndex;
            // A '%' as the last character ends the scan and is copied literally.
            if ((search = format.indexOf(37, search)) >= 0 && search != format.length() - 1) {
                if (format.charAt(search + 1) == 's') {
                    argIndex = -1;
                    if (search + 2 < format.length()) {
                        // 48 is '0'. A "%s" at the end or followed by a non-digit is kept as
                        // written.
                        argIndex = format.charAt(search + 2) - 48;
                    }
                    if (argIndex >= 0 && argIndex <= 9) {
                        result = new StringBuffer().append(result).append(format.substring(copyStart, search)).toString();
                        // args must have at least argIndex+1 entries. "Lv %s0/%s1" with {"3", "9"}
                        // gives "Lv 3/9".
                        result = new StringBuffer().append(result).append(args[argIndex]).toString();
                        copyStart = search + 3;
                        search = copyStart;
                        continue;
                    }
                    ++search;
                    continue;
                }
                ++search;
                continue;
            }
            result = new StringBuffer().append(result).append(format.substring(copyStart)).toString();
            search = -1;
        } while (search >= 0);
        return result;
    }

    /**
     * Fills the 256-pixel buffer used by fillPatternRect with one ARGB color. Calling it again
     * with the same color does not refill.
     */
    public static void initPalette(int color) {
        if (color != langCount || langOffsets == null) {
            langCount = color;
            if (langOffsets == null) {
                langOffsets = new int[256];
            }
            for (int i = 256; i > 0; langOffsets[--i] = color) {
            }
        }
    }

    /**
     * initPalette must have run first. The rectangle is cut to the current clip, and the clip is
     * narrowed to that area so the 16x16 tiles cannot spill past it. The old clip is restored
     * afterwards.
     */
    public static void fillPatternRect(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }
        GameCanvas.setClip(graphics, left, top, visibleWidth, visibleHeight);
        // Under 256 pixels the whole area fits in the buffer with scan equal to its width, e.g. 15
        // x 17 = 255.
        if (visibleWidth * visibleHeight < 256) {
            GameCanvas.drawRgb(graphics, langOffsets, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
        } else {
            // the fill buffer holds 256 pixels, so larger areas are covered in 16x16 tiles
            int right = visibleWidth + left;
            int bottom = visibleHeight + top;
            for (int tileX = left; tileX < right; tileX += 16) {
                for (int tileY = top; tileY < bottom; tileY += 16) {
                    GameCanvas.drawRgb(graphics, langOffsets, 0, 16, tileX, tileY, 16, 16, true);
                }
            }
        }
        GameCanvas.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    static void drawBorder(Graphics graphics, int x, int y, int width, int height, int color) {
        // The top byte of color is used as alpha for every edge, the low 24 bits as the RGB.
        int alpha = color >>> 24;
        int rgb = color & 0xFFFFFF;
        GameCanvas.drawGradientLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        GameCanvas.drawGradientLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        GameCanvas.drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        GameCanvas.drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }

    private static final void drawRgbPart(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        GameCanvas.drawRgb(graphics, rgb, 0, scanLength, x, y, width, height, processAlpha);
    }
}
