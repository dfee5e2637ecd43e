package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Reader for multi-frame sprite files (.s). A frame either carries its own
// indexed-color image data, which is rebuilt into a PNG in memory, or is a
// clipped reference into the image of another frame of the same file.
public final class SpriteSheet {

    // The file's frames, in file order.
    public Frame[] frames;

    // Scratch buffer the PNG of one frame is assembled in before it is handed
    // to Image.createImage().
    private byte[] buffer;

    // Next free position inside buffer while a chunk is being written.
    private int writePos;

    // CRC-32 lookup table for the PNG chunks.
    private static int[] crcTable = new int[256];
    /**
     * Table for the reflected polynomial 0xEDB88320, the CRC-32 that PNG chunks require.
     */
    static
    {
        int c, k;
        for (int n = 0; n < 256; n++)
        {
            c = n;
            k = 8;
            while (--k >= 0)
            {
                if ((c & 1) != 0)
                {
                    c = 0xEDB88320 ^ (c >>> 1);
                }
                else
                {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    // CRC-32 over length bytes of buffer from offset; called once per chunk
    // after it is written.
    private final int crc(int offset, int length)
    {
        // Start value and final inversion are those of the PNG CRC-32; without them
        // Image.createImage() rejects the chunk.
        int c = 0xFFFFFFFF;
        while (--length >= 0)
        {
            c = crcTable[(c ^ buffer[offset++]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }

    // Writes an integer at offset in big-endian order.
    private final void writeInt(int offset, int value)
    {
        buffer[offset    ] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>>  8);
        buffer[offset + 3] = (byte)  value;
    }

    // Wraps length bytes at buffer[writePos + 8] as a chunk of type name
    // (IHDR/PLTE/IDAT/...): 4 length bytes, name, length data bytes already in
    // place, then the chunk CRC, then writePos advances past the chunk.
    // The name is taken from the string's ASCII bytes.
    private void writeChunk(String name, int length)
    {
        writeInt(writePos, length);
        System.arraycopy(name.getBytes(), 0, buffer, writePos + 4, 4);
        // The CRC covers the name and the data (length + 4 bytes) but not the length field.
        writeInt(writePos + length + 8, crc(writePos + 4, length + 4));
        // 12 = 4 length bytes + 4 name bytes + 4 CRC bytes.
        writePos += length + 12;
    }

    // Rebuilds a PNG from the raw indexed-color frame data streamed from dis
    // and hands it to Image.createImage(). width/height come from the frame
    // header, palette/transIndex from the palette table, dataLen is the length
    // of the compressed image data, still to be read from dis.
    private Image buildImage(int width, int height, byte[] palette, int transIndex, DataInputStream dis, int dataLen)
    {
        int temporaryBuffer = 0;

        // Without a buffer from load(), use a temporary one for this image only
        if (buffer == null)
        {
            buffer = new byte[10240];
            writePos = 0;
            temporaryBuffer = 1;
        }

        // The 8-byte PNG signature; chunks start right after it.
        writeInt(0, 0x89504E47); // png header
        writeInt(4, 0x0D0A1A0A); // png header

        writePos = 8;

        // write IHDR
        writeInt(writePos + 8, width);
        writeInt(writePos + 12, height);
        // Bit depth 8 with color type 3 makes every data byte one palette index; the IHDR data is
        // these 13 bytes.
        buffer[writePos + 16] = 8;  // bit depth
        buffer[writePos + 17] = 3;  // color type - indexed
        buffer[writePos + 18] = 0;  // compression
        buffer[writePos + 19] = 0;  // filter
        buffer[writePos + 20] = 0;  // interlace
        writeChunk("IHDR", 13);

        // write PLTE
        System.arraycopy(palette, 0, buffer, writePos + 8, palette.length);
        // palette.length must be a multiple of 3, one RGB triple per color.
        writeChunk("PLTE", palette.length);

        // write tRNS, if any
        if (transIndex != -1)
        {
            int i;
            for (i = 0; i < transIndex; i++)
            {
                buffer[writePos + 8 + i] = (byte) 0xFF; // make 0..transIndex-1 colors opaque
            }
            buffer[writePos + 8 + i] = 0; // color [transIndex] is transparent
            // tRNS holds transIndex + 1 alpha bytes; colors above transIndex get no entry and stay
            // opaque.
            writeChunk("tRNS", transIndex + 1);
        }

        // write IDAT
        if ((writePos + dataLen + 8 + 8 + 4 + 4) > buffer.length) // 12 - IDAT length, name and CRC, 12 - IEND chunk
        {
            // allocate more memory
            byte[] buf = buffer;
            // Grown to the exact size of everything written so far plus IDAT and IEND with 12
            // bytes of overhead each; later images of the same load keep the larger buffer. Only
            // the IDAT size is checked, so the signature, IHDR, PLTE and tRNS must fit the current
            // buffer.
            buffer = new byte[writePos + dataLen + 8 + 8 + 4 + 4];
            System.arraycopy(buf, 0, buffer, 0, writePos);
            System.gc();
        }
        try
        {
            Engine.readFully(dis, buffer, writePos + 8, dataLen);
        }
        catch (IOException e)
        { }

        writeChunk("IDAT", dataLen);

        // write IEND
        writeChunk("IEND", 0);

        // Create the image from the completed PNG
        Image img = Image.createImage(buffer, 0, writePos);

        // Only a buffer allocated here is dropped; during loadFiltered() the shared buffer lives
        // until the whole file is read.
        if (temporaryBuffer == 1)
        {
            buffer = null;
            System.gc();
        }

        return img;
    }

    // Loads all frames of the file.
    public final SpriteSheet load(String fileName) throws IOException
    {
        return loadFiltered(fileName, null, -1, -1);
    }

    // Loads the file. With paletteFile != null the file's own palettes are
    // skipped and the single palette of that resource is used for every frame.
    // With idMin != -1 only frames whose id is in [idMin; idMax] are kept.
    // Clipped frames get the images and flags of the frame they refer to.
    public final SpriteSheet loadFiltered(String fileName, String paletteFile, int idMin, int idMax) throws IOException
    {
        // Scratch buffer shared by all images of this load
        writePos = 0;
        buffer = new byte[10240];

        InputStream is = getClass().getResourceAsStream(fileName);
        // A missing resource returns with frames left as they were.
        if (is == null)
        {
            buffer = null;
            System.gc();
            return this;
        }

        DataInputStream dis = new DataInputStream(is);
        int i, p, id, j, k, m;
        int palettesNumber, framesNumber, layersNumber, dataSize;
        Frame curFrame;

        // File header: size of this header, palette count, frame count, layer
        // count; whatever follows the fixed part is skipped.
        dataSize = dis.readByte();
        palettesNumber = dis.readByte();
        framesNumber = dis.readShort();
        layersNumber = dis.readByte();

        if (dataSize > 4)
        {
            dis.skipBytes(dataSize - 4);
        }

        frames = new Frame[framesNumber];
        // Indexed by kept position k, so it stays aligned with frames after compaction.
        short[] sharedIds = new short[framesNumber];

        // Palettes
        byte[][] palettes;
        short[] palTransIndexes;
        if (paletteFile == null)
        {
            palettes = new byte[palettesNumber][];
            palTransIndexes = new short[palettesNumber];
            for (i = 0; i < palettes.length; i++)
            {
                // The count byte holds colors - 1, so 0 means one color and 255 means 256, three
                // bytes each.
                palettes[i] = new byte[((dis.readByte() & 0xFF) + 1) * 3];
                Engine.readFully(dis, palettes[i], 0, palettes[i].length);
                // Transparent index of this palette; -1 makes buildImage() write no tRNS.
                palTransIndexes[i] = dis.readShort();
            }
        }
        else
        {
            // Skip the file's own palettes and read the palette from the
            // separate resource instead.
            for (i = 0; i < palettesNumber; i++)
            {
                // The 2 skipped bytes are the transparent index short after each palette.
                dis.skipBytes(2 + ((dis.readByte() & 0xFF) + 1) * 3);
            }
            palettes = new byte[1][];
            palTransIndexes = new short[1];
            is = getClass().getResourceAsStream(paletteFile);
            if (is != null)
            {
                DataInputStream pdis = new DataInputStream(is);
                palTransIndexes[0] = pdis.readShort();
                int palColors = pdis.readByte() & 0xFF;
                // This resource stores the color count itself, with 0 meaning 256, unlike the
                // sheet's colors - 1 count.
                if (palColors == 0) palColors = 256; // 256 does not fit in a byte
                palettes[0] = new byte[palColors * 3];
                Engine.readFully(pdis, palettes[0], 0, palettes[0].length);
                pdis.close();
            }
        }

        // Frames
        k = 0;
        for (i = 0; i < framesNumber; i++)
        {
            curFrame = new Frame();

            curFrame.id = dis.readShort();
            curFrame.registerX = dis.readShort();
            curFrame.registerY = dis.readShort();

            p = dis.readShort();
            // Written at k before the filter is checked; a skipped frame's entry is overwritten by
            // the next frame.
            sharedIds[k] = (short) p;

            // With a separate palette resource every frame uses palette 0
            m = dis.readByte();
            if (paletteFile != null) m = 0;

            boolean isKept = idMin == -1 || (curFrame.id >= idMin && curFrame.id <= idMax); // range kept only with idMin/idMax specified

            // p != -1 is the id of the frame whose image this one shows through a window; such
            // frames carry no image data.
            if (!(curFrame.clipped = p != -1))
            {
                curFrame.widthClip = curFrame.heightClip = 0;
                curFrame.renderWidth = dis.readShort();
                curFrame.renderHeight = dis.readShort();

                dataSize = dis.readInt(); // image data size

                if (isKept)
                {
                    curFrame.image = buildImage(curFrame.renderWidth, curFrame.renderHeight, palettes[m], palTransIndexes[m], dis, dataSize);
                }
                else
                {
                    // not needed frame
                    dis.skipBytes(dataSize);
                }
            }
            else // if clipped
            {
                curFrame.widthClip = dis.readShort();
                curFrame.heightClip = dis.readShort();
                curFrame.renderWidth = dis.readShort();
                curFrame.renderHeight = dis.readShort();
            }

            // Hit points, four shorts each, per layer
            if (isKept)
            {
                curFrame.hitPoints = new short[layersNumber][];
                for (j = 0; j < layersNumber; j++)
                {
                    // Count of hit points, each four shorts (8 bytes), which is why the skip path
                    // below shifts by 3.
                    p = dis.readByte(); // number of hit points
                    if (p > 0)
                    {
                        dataSize = p << 2; // p*4
                        curFrame.hitPoints[j] = new short[dataSize];
                        id = dataSize;
                        dataSize = 0;
                        while (id > 0)
                        {
                            curFrame.hitPoints[j][dataSize] = dis.readShort();
                            curFrame.hitPoints[j][dataSize + 1] = dis.readShort();
                            curFrame.hitPoints[j][dataSize + 2] = dis.readShort();
                            curFrame.hitPoints[j][dataSize + 3] = dis.readShort();
                            id -= 4;
                            dataSize += 4;
                        }
                    }
                }
            }
            else
            {
                for (j = 0; j < layersNumber; j++)
                {
                    dis.skipBytes(dis.readByte() << 3); // *8
                }
            }

            // Flags; bit 0 means a mirrored image follows
            curFrame.flags = dis.readByte();
            // The mirrored image follows only when bit 0 is set; otherwise mirror stays null.
            if ((curFrame.flags & 1) != 0)
            {
                dataSize = dis.readInt(); // image data size

                if (isKept)
                {
                    curFrame.mirror = buildImage(curFrame.renderWidth, curFrame.renderHeight, palettes[m], palTransIndexes[m], dis, dataSize);
                }
                else
                {
                    // not needed frame
                    dis.skipBytes(dataSize);
                }
            }

            // Skip the frame's extra data
            dis.skipBytes(dis.readByte());

            if (isKept)
            {
                frames[k++] = curFrame;
            }
        }

        // Compact to the kept frames
        if (idMin != -1)
        {
            // Without a filter k already equals framesNumber.
            Frame[] kept = new Frame[k];
            System.arraycopy(frames, 0, kept, 0, k);
            frames = kept;
        }

        // Clipped frames take the images and flags of the frame they refer to, when it was kept
        Frame ref;
        // References are resolved by id among kept frames only. A frame pointing at another
        // clipped frame sees that frame's images only if it has a higher index, because that frame
        // was resolved earlier in this loop.
        for (i = frames.length - 1; i >= 0; i--)
        {
            if (frames[i] != null && sharedIds[i] != -1 && (p = indexOf(sharedIds[i])) != -1)
            {
                ref = frames[p];
                // The image objects are shared, not copied.
                frames[i].image = ref.image;
                frames[i].flags = ref.flags;
                frames[i].mirror = ref.mirror;
            }
        }

        dis.close();

        buffer = null;
        System.gc();

        return this;
    }

    // Drops the images and hit points of all frames
    public final void unload()
    {
        if (frames != null)
        {
            for (int j = frames.length - 1; j >= 0; j--)
            {
                frames[j].image = null;

                if (frames[j].hitPoints != null)
                {
                    for (int i = frames[j].hitPoints.length - 1; i >= 0; i--)
                    {
                        frames[j].hitPoints[i] = null;
                    }
                    frames[j].hitPoints = null;
                }
            }
            frames = null;
        }
    }

    // Index of the frame with the given id, or -1
    public final int indexOf(int id)
    {
        // Searching from the end, the last frame with a duplicate id wins; -1 when none matches.
        int k = frames.length - 1;
        while ((k >= 0) && (frames[k].id != id))
        {
            k--;
        }
        return k;
    }

    // Draws frame number n with its registration point at (x, y) on g.
    // Bit 0 of flags mirrors the frame horizontally, bit 1 places it
    // flipped vertically.
    public final void drawFrame(Graphics g, int n, int x, int y, int flags)
    {
        // Out-of-range frame numbers draw nothing.
        if ((n < 0) || (n >= frames.length))
        {
            return;
        }

        Frame curFrame = frames[n];
        int paintX, paintY;

        // The mirrored image is used only when it is requested and the frame has one; otherwise
        // the plain image is drawn at the mirrored position.
        Image actualImage =
                ((((flags & 1) != 0) && (((curFrame.flags & 1) != 0))) ? curFrame.mirror : curFrame.image);

        if ((flags & 1) == 0)
        {
            paintX = x - curFrame.registerX;
        }
        else
        {
            // Mirroring moves the registration point; with renderWidth 20 and registerX 5 it lies
            // at 14, so paintX = x - 14.
            paintX = x - ((curFrame.renderWidth - curFrame.registerX) - 1);
        }

        if ((flags & 2) == 0)
        {
            paintY = y - curFrame.registerY;
        }
        else
        {
            // Bit 1 moves only the registration point; the image itself is never flipped
            // vertically.
            paintY = y - ((curFrame.renderHeight - curFrame.registerY) - 1);
        }

        if (curFrame.clipped)
        {
            // Drawing a clipped frame: only its window of the shared image is visible

            int curClipX = g.getClipX();
            int curClipY = g.getClipY();
            int curClipW = g.getClipWidth();
            int curClipH = g.getClipHeight();

            // clipRect() narrows the current clip, which is restored afterwards so that later
            // drawing is not cut.
            g.clipRect(paintX, paintY, curFrame.renderWidth, curFrame.renderHeight);

            // In the mirrored image the window lies mirrored as well
            if ((((flags & 1) != 0)) && ((curFrame.flags & 1) != 0))
            {
                // In the mirrored image the window starts at width - (widthClip + renderWidth);
                // width 64, widthClip 10 and renderWidth 20 give 34.
                g.drawImage(
                        actualImage,
                        paintX -
                                (actualImage.getWidth() -
                                        (curFrame.widthClip + curFrame.renderWidth)),
                        paintY - curFrame.heightClip, 0);
            }
            else
            {
                g.drawImage(actualImage, paintX - curFrame.widthClip, paintY - curFrame.heightClip, 0);
            }

            g.setClip(curClipX, curClipY, curClipW, curClipH);
        }
        else
        {
            // Drawing an unclipped frame
            g.drawImage(actualImage, paintX, paintY, 0);
        }
    }

}
