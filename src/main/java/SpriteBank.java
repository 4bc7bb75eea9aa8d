/*
 * Loads a little-endian binary bank of frames, multi-part groups, animation sequences and
 * palettes, builds MIDP Images from it, and draws those as sprites or as bitmap-font text. load
 * fills the arrays, and buildImages then decodes each pixel frame through decodeFrame with one
 * sheet's palette, or patches a packed image; it must run before freeRawData drops the raw bytes.
 * Drawing runs from a sequence entry (paintAnimFrame, drawAnimated) to a group (drawSequence),
 * then to its parts (drawPart), then to a frame (drawFrame), with flip flags XORed at each level.
 * Text maps each character to a group index with mapChar. layoutText splits text into lines and
 * hands each line's character range to drawText through the static clipStart and clipEnd.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields describe one bank. The static fields (pixelBuffer, text metrics, text range,
 * fixed width) are shared by every bank, so only one decode or text call at a time can use them.
 */
class SpriteBank
{
  byte[] glyphType;        // per-frame type (0=set color, 1=color fill, 2=pixel graphic)
  int[] glyphColor;        // color for color-type frames
  /**
   * Number of frames read by load; it is also the length of every per-frame array and of each
   * non-packed sheet's Image array.
   */
  int frameCount;
  byte[] frameX;           // per-frame source x offset in shared image
  byte[] frameY;           // per-frame source y offset in shared image
  byte[] frameWidth;       // per-frame pixel width
  byte[] frameHeight;      // per-frame pixel height
  byte[] groupSize;        // number of parts in each group
  short[] groupStart;     // index of first part in each group
  /**
   * Has groupCount + 1 entries: entry g is the first posData record of group g, and entry g + 1
   * minus entry g is the number of records group g owns.
   */
  short[] groupOffset;         // running offset for part data lookup
  byte[] posData;      // part position/size records
  byte[] partData;          // part data (4 or 6 bytes per part)
  byte[] seqLength;          // number of entries in each sequence
  short[] seqStart;         // index of first entry in each sequence
  byte[] seqEntries;          // sequence entry data (5 bytes each)
  int[][] palettes;        // per-sheet color palettes (ARGB)
  byte[] packedFrames;         // per-sheet palette data patched into the packed image
  /**
   * Number of colour sheets: palettes in the sheet section, or palette/alpha chunk pairs in the
   * packed section; it sizes the outer images array.
   */
  int sheetCount;
  /**
   * Colours per packed sheet; a stored 0 means 256.
   */
  int colorCount;
  public int currentSheet;    // active color sheet index
  /**
   * Set once any RGB15 palette entry lacks its opacity bit; passed to drawRGB as processAlpha.
   */
  boolean hasAlpha;
  /**
   * Section bits from the header: 1 frames, 2 per-frame source x/y, 256 parts, 1024 wide 6-byte
   * parts and 8-byte position records, 65536 sequences, 16777216 per-frame pixel sheets, 536870912
   * one packed image per sheet.
   */
  int flags;
  short encoding;          // compression encoding id (25840=RLE, 10225, 22258, etc.)
  int indexMask;      // bitmask for palette index
  int indexShift;     // bit shift for run-length count
  /**
   * Either per-frame encoded pixels located through pixelOffsets, or, for packed sheets, the whole
   * image byte block that buildImages patches.
   */
  byte[] pixels;
  int[] pixelOffsets;         // per-frame byte offset into pixel data
  /**
   * images[sheet] holds one Image per frame, or a single Image at index 0 for packed sheets; a
   * null entry makes drawFrame decode the frame instead.
   */
  Image[][] images;
  /**
   * When true, drawFrame calls drawRGB without catching exceptions; when false, it catches them
   * and prints them.
   */
  public boolean drawRgbFallback;
  int transparentColor;
  /**
   * decodeFrame returns this array itself, so its content is valid only until the next decode by
   * any bank.
   */
  static int[] pixelBuffer = new int[4096]; // reusable decode buffer for drawRGB
  static int maxLineWidth;       // cached max line width from last measureText
  static int totalHeight;        // cached total text height from last measureText
  private int lineSpacing = 3;      // vertical gap between lines
  int charSpacing = 0;       // horizontal px between characters
  static int fixedWidth = -1;    // if not -1, force all chars to this width
  static int clipStart = -1;     // text render start offset
  static int clipEnd = -1;       // text render end offset
  int[] seqFrame;  // current frame per animated sequence
  int[] seqTicks;  // tick counter per animated sequence
  int cacheSlot = -1;  // slot of imageCache this bank belongs to
  static Image[][] imageCache = new Image[3][0];  // image slots, emptied by the game when it frees memory

  void setCacheSlot(int slot)
  {
    this.cacheSlot = slot;
  }

  /**
   * Replaces the array of a slot from 0 to 2. Every slot starts as an empty array, so clearCache
   * before initCache loops zero times.
   */
  static void initCache(int slot, int size)
  {
    imageCache[slot] = new Image[size];
  }

  static void clearCache(int slot)
  {
    for (int i = 0; i < imageCache[slot].length; ++i) {
      imageCache[slot][i] = null;
    }
  }

  void reset()
  {
    unloadAll();
  }

  void unloadAll()
  {
    // Drops every sheet's Image references and then the raw frame data. Afterwards neither
    // prebuilt images nor decodeFrame can draw pixel frames until load runs again.
    for (int i = 0; i < this.sheetCount; ++i) {
      this.unloadFrame(i);
    }

    this.images = null;
    this.freeRawData();
  }

  void unloadFrame(int sheet)
  {
    // A bank with no frames never allocates images, so there is nothing to release.
    if(this.frameCount == 0) {
      return;
    } else {
      // When images exists, sheet must be below images.length.
      if(this.images != null && this.images[sheet] != null) {
        for(int i = 0; i < this.images[sheet].length; ++i) {
          this.images[sheet][i] = null;
        }

        this.images[sheet] = null;
      }

    }
  }

  /**
   * Load binary font data.
   * Format: magic(2) + flags(4) + optional sections based on flags + image sheet.
   */
  void load(byte[] bytes, int offset)
  {
    // Every read advances offset, so sections must appear in this order: header, frames, parts,
    // sequences, pixel sheets, packed sheets. Any exception, for example a read past the end, is
    // swallowed, which leaves fields filled up to that point.
    try {
      Runtime.getRuntime().gc();
      // Multi-byte values are little-endian, low byte first; each byte is masked with 255 to undo
      // sign extension.
      int magic = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
      this.flags = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8) + ((bytes[offset++] & 255) << 16) + ((bytes[offset++] & 255) << 24);

      // Frame data (flag bit 0)
      if((this.flags & 1) != 0) {
        this.frameCount = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
        if(this.frameCount > 0) {
          if((this.flags & 2) != 0) {
            this.frameX = new byte[this.frameCount];
            this.frameY = new byte[this.frameCount];
          }

          this.frameWidth = new byte[this.frameCount];
          this.frameHeight = new byte[this.frameCount];
          this.glyphType = new byte[this.frameCount];
          this.glyphColor = new int[this.frameCount];

          for(int frame = 0; frame < this.frameCount; ++frame) {
            // A marker byte starts each frame record. 255 gives a 7-byte colour record (marker,
            // 4-byte ARGB, width, height), and 254 gives the same layout for a filled frame. Any
            // other value starts a pixel frame, and that marker's value is skipped, not stored.
            if((bytes[offset] & 255) == 255) {
              // Color frame: only sets the drawing color
              ++offset;
              this.glyphType[frame] = 0;
              this.glyphColor[frame] = (bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8) + ((bytes[offset + 2] & 255) << 16) + ((bytes[offset + 3] & 255) << 24);
              offset += 4;
              this.frameWidth[frame] = bytes[offset++];
              this.frameHeight[frame] = bytes[offset++];
            } else if((bytes[offset] & 255) == 254) {
              // Filled color frame
              ++offset;
              this.glyphType[frame] = 1;
              this.glyphColor[frame] = (bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8) + ((bytes[offset + 2] & 255) << 16) + ((bytes[offset + 3] & 255) << 24);
              offset += 4;
              this.frameWidth[frame] = bytes[offset++];
              this.frameHeight[frame] = bytes[offset++];
            } else {
              // Pixel frame
              ++offset;
              this.glyphType[frame] = 2;
              // Source x/y bytes are present only when flag bit 2 is set, which is also the only
              // case in which frameX and frameY exist.
              if((this.flags & 2) != 0) {
                this.frameX[frame] = bytes[offset++];
                this.frameY[frame] = bytes[offset++];
              }

              this.frameWidth[frame] = bytes[offset++];
              this.frameHeight[frame] = bytes[offset++];
            }
          }
        }
      }

      int count;
      int size;

      // Part data (flag bit 8)
      if((this.flags & 256) != 0) {
        count = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
        if(count > 0) {
          // Wide parts (flag 1024) are 6 raw bytes each: frame low byte, 16-bit x, 16-bit y,
          // attribute byte. Narrow parts are 4 bytes: frame, x, y, attribute, in the layout that
          // getPartCoord reads.
          if((this.flags & 1024) != 0) {
            this.partData = new byte[count * 6];
            System.arraycopy(bytes, offset, this.partData, 0, this.partData.length);
            offset += this.partData.length;
          } else {
            this.partData = new byte[count << 2];

            for(int part = 0; part < count; ++part) {
              this.partData[part * 4] = bytes[offset++];
              this.partData[part * 4 + 1] = bytes[offset++];
              this.partData[part * 4 + 2] = bytes[offset++];
              this.partData[part * 4 + 3] = bytes[offset++];
            }
          }
        }

        size = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
        if(size > 0) {
          if((this.flags & 1024) != 0) {
            // Position records are 8 bytes (four 16-bit values) in wide mode and 4 bytes
            // otherwise; size counts records, so 3 records take 24 or 12 bytes.
            this.posData = new byte[(size << 2) * 2];
            System.arraycopy(bytes, offset, this.posData, 0, this.posData.length);
            offset += this.posData.length;
          } else {
            this.posData = new byte[size << 2];
            System.arraycopy(bytes, offset, this.posData, 0, this.posData.length);
            offset += this.posData.length;
          }
        }

        int groupCount = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
        if(groupCount > 0) {
          this.groupSize = new byte[groupCount];
          this.groupStart = new short[groupCount];
          short runningOffset = 0;
          this.groupOffset = new short[groupCount + 1];
          this.groupOffset[0] = runningOffset;

          // Group records are 5 bytes: part count, padding, 16-bit first part index, and a signed
          // byte added to the running posData offset. For example, increments 2 and 3 give
          // groupOffset 0, 2, 5.
          for(int group = 0; group < groupCount; ++group) {
            this.groupSize[group] = bytes[offset++];
            ++offset; // skip padding byte
            this.groupStart[group] = (short)((bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8));
            runningOffset = (short)(runningOffset + bytes[offset++]);
            this.groupOffset[group + 1] = runningOffset;
          }
        }
      }

      // Sequence data (flag bit 16)
      if((this.flags & 65536) != 0) {
        count = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
        if(count > 0) {
          this.seqEntries = new byte[count * 5];
          System.arraycopy(bytes, offset, this.seqEntries, 0, this.seqEntries.length);
          offset += this.seqEntries.length;
        }

        size = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
        if(size > 0) {
          this.seqLength = new byte[size];
          this.seqStart = new short[size];

          // Sequence records are 4 bytes: entry count, padding, and the 16-bit index of the first
          // 5-byte entry in seqEntries.
          for(int seq = 0; seq < size; ++seq) {
            this.seqLength[seq] = bytes[offset++];
            ++offset; // skip padding byte
            this.seqStart[seq] = (short)((bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8));
          }
        }
      }

      // Image sheet data (flag bit 24)
      if((this.flags & 16777216) != 0) {
        short paletteFormat = (short)((bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8));
        this.sheetCount = bytes[offset++] & 255;
        count = bytes[offset++] & 255;
        // A stored count of 0 stands for 256 colours, since the count byte cannot hold 256.
        if(count == 0) {
          count = 256;
        }

        this.palettes = new int[this.sheetCount][];

        for(int sheet = 0; sheet < this.sheetCount; ++sheet) {
          this.palettes[sheet] = new int[count];

          // RGB15 encoded palette
          if(paletteFormat == 21781) {
            for(int color = 0; color < count; ++color) {
              int rgb15 = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
              int alpha = -16777216;
              // Bit 15 marks an opaque colour. Without it the entry gets alpha 0 and the bank is
              // flagged hasAlpha.
              if((rgb15 & 0x8000) != 0x8000) {
                alpha = 0;
                this.hasAlpha = true;
              }

              // Each 5-bit channel moves to the top of its 8-bit ARGB byte: 0xFFFF becomes
              // 0xFFF8F8F8, and 0x801F becomes 0xFF0000F8.
              this.palettes[sheet][color] = alpha | (rgb15 & 0x7c00) << 9 | (rgb15 & 992) << 6 | (rgb15 & 31) << 3;
            }

            this.transparentColor = 16253176;
          }
        }

        this.encoding = (short)((bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8));
        if(this.encoding == 25840) {
          // indexShift becomes the bit count needed for count - 1, and indexMask becomes that many
          // low bits. 16 colours give shift 4 and mask 15; 256 colours give shift 8 and mask 255.
          int bits = count - 1;
          this.indexMask = 1;

          for(this.indexShift = 0; bits != 0; ++this.indexShift) {
            bits >>= 1;
            this.indexMask <<= 1;
          }

          this.indexMask--;
        }

        if(this.frameCount > 0) {
          this.pixelOffsets = new int[this.frameCount];
          int totalSize = 0;
          int scan = offset;

          // The first pass only reads each frame's 16-bit length prefix, to size one shared array
          // and record where each frame starts. Lengths 10, 0, 7 give offsets 0, 10, 10 and 17
          // bytes in total. Every frame has a prefix, colour frames included.
          for(int frame = 0; frame < this.frameCount; ++frame) {
            int length = (bytes[scan++] & 255) + ((bytes[scan++] & 255) << 8);
            this.pixelOffsets[frame] = totalSize;
            scan += length;
            totalSize += length;
          }

          this.pixels = new byte[totalSize];

          // The second pass copies the frame bodies into place and skips the prefixes.
          for(int frame = 0; frame < this.frameCount; ++frame) {
            int length = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
            System.arraycopy(bytes, offset, this.pixels, this.pixelOffsets[frame], length);
            offset += length;
          }
        }
      }

      // Packed image sheets (flag bit 29)
      if((this.flags & 536870912) != 0) {
        count = (bytes[offset++] & 255) + ((bytes[offset++] & 255) << 8);
        // Replaces pixels with the packed image bytes, which buildImages later patches in place
        // for each sheet.
        this.pixels = new byte[count];
        System.arraycopy(bytes, offset, this.pixels, 0, count);
        offset += count;
        this.sheetCount = bytes[offset++] & 255;
        this.colorCount = bytes[offset++] & 255;
        if(this.colorCount == 0) {
          this.colorCount = 256;
        }

        // Each sheet owns a palette chunk of colorCount * 3 + 4 bytes followed by an alpha chunk
        // of colorCount + 4 bytes; 16 colours give 52 + 20 = 72 bytes per sheet.
        size = this.colorCount * 3 + 4 + this.colorCount + 4;
        this.packedFrames = new byte[this.sheetCount * size];
        System.arraycopy(bytes, offset, this.packedFrames, 0, this.sheetCount * size);
        offset += this.sheetCount * size;
      }

      Runtime.getRuntime().gc();
    } catch (Exception e) {
      ;
    }

  }

  void freeRawData()
  {
    // Once these are gone, decodeFrame returns null, so only frames with a prebuilt Image still
    // draw. Packed palette data is dropped only for packed banks.
    this.pixels = null;
    this.pixelOffsets = null;
    if((this.flags & 536870912) != 0) {
      this.packedFrames = null;
    }

    Runtime.getRuntime().gc();
  }

  /**
   * Build the images of a sheet from decoded frames, or copy them from another sheet.
   * For packed sheets, the sheet's palette data is patched into the image data
   * and a single image is created.
   */
  void buildImages(int sheet, int first, int last, int sourceSheet)
  {
    // A last of -1 means through the final frame; the range from first to last is inclusive.
    if(last == -1) {
      last = this.frameCount - 1;
    }

    if(this.images == null) {
      this.images = new Image[this.sheetCount][];
    }

    if((this.flags & 16777216) != 0) {
      if(this.images[sheet] == null) {
        this.images[sheet] = new Image[this.frameCount];
      }

      // A non-negative sourceSheet shares that sheet's already built Image objects for frames
      // first to last instead of decoding them again.
      if(sourceSheet >= 0) {
        for(int i = first; i <= last; ++i) {
          this.images[sheet][i] = this.images[sourceSheet][i];
        }
      } else {
        // decodeFrame reads the palette of currentSheet, so the target sheet is made current for
        // the loop and the caller's sheet is restored afterwards.
        int previousSheet = this.currentSheet;
        this.currentSheet = sheet;
        Runtime.getRuntime().gc();

        for(int i = first; i <= last; ++i) {
          int fw = this.frameWidth[i] & 255;
          int fh = this.frameHeight[i] & 255;
          if(fw > 0 && fh > 0) {
            // The result is the shared pixelBuffer, so createRGBImage must consume it before the
            // next iteration decodes into it. Non-pixel frames return null and get no Image.
            int[] pixels = decodeFrame(i, 0);
            if(pixels != null) {
              boolean hasTransparent = false;
              int size = fw * fh;

              // Alpha processing is requested only if at least one pixel is not fully opaque.
              for(int p = 0; p < size; ++p) {
                if((pixels[p] & -16777216) != -16777216) {
                  hasTransparent = true;
                  break;
                }
              }

              this.images[sheet][i] = Image.createRGBImage(pixels, fw, fh, hasTransparent);
              pixels = null;
            }
          }
        }

        Runtime.getRuntime().gc();
        this.currentSheet = previousSheet;
      }
    }

    // Packed sheets build one Image from pixels after patching in this sheet's palette and alpha
    // chunks. pixels and packedFrames must therefore still be loaded, that is, before freeRawData.
    if((this.flags & 536870912) != 0) {
      if(this.images[sheet] == null) {
        this.images[sheet] = new Image[1];
      }

      int paletteChunkSize = this.colorCount * 3 + 4;
      int alphaChunkSize = this.colorCount + 4;
      // The chunks for sheet s start at s times the combined chunk size. The palette chunk goes at
      // byte 41 and the alpha chunk 8 bytes after its end, and then one Image is decoded from the
      // patched bytes.
      System.arraycopy(this.packedFrames, sheet * (paletteChunkSize + alphaChunkSize), this.pixels, 41, paletteChunkSize);
      System.arraycopy(this.packedFrames, sheet * (paletteChunkSize + alphaChunkSize) + paletteChunkSize, this.pixels, 41 + paletteChunkSize + 8, alphaChunkSize);
      this.images[sheet][0] = Image.createImage(this.pixels, 0, this.pixels.length);
    }

    Runtime.getRuntime().gc();
  }

  int getSeqHold(int seqIdx, int entryIdx)
  {
    // Byte 1 of a 5-byte sequence entry is its hold time in drawAnimated ticks.
    return this.seqEntries[(this.seqStart[seqIdx] + entryIdx) * 5 + 1] & 255;
  }

  int frameCount(int seqIdx)
  {
    // Returns the entry count of a sequence, not the bank's frameCount field.
    return this.seqLength[seqIdx] & 255;
  }

  int getGroupSize(int groupIdx)
  {
    return this.groupSize[groupIdx] & 255;
  }

  int getExtraSpacing(int ch)
  {
    return 0;
  }

  int getCharWidth(int glyph)
  {
    // -1 gives frame 0's width. Any other value is a group index, and the result is the width of
    // the frame used by that group's first part.
    int width;
    if(glyph == -1) {
      width = this.frameWidth[0] & 255;
    } else {
      width = this.getPartWidth(glyph, 0);
    }

    return width;
  }

  int getLineHeight(int glyph)
  {
    // Always frame 1's height, whatever glyph is passed; every line height in text layout comes
    // from here.
    return this.frameHeight[1] & 255;
  }

  int getPartX(int groupIdx, int part)
  {
    // + binds tighter than <<, so this is (groupStart + part) * 4, the unit that getPartCoord
    // shifts back.
    return this.getPartCoord(this.groupStart[groupIdx] + part << 2, 1);
  }

  int getPartY(int groupIdx, int part)
  {
    return this.getPartCoord(this.groupStart[groupIdx] + part << 2, 2);
  }

  int getPartWidth(int groupIdx, int part)
  {
    int idx = this.groupStart[groupIdx] + part << 2;
    // The frame index has 10 bits: the part's first byte, plus bits 6–7 of its attribute as bits
    // 8–9. For example, 0x10 with attribute 0x40 gives frame 272.
    int frame = this.getPartCoord(idx, 0) & 255 | (this.getPartCoord(idx, 3) & 255 & 192) << 2;
    return this.frameWidth[frame] & 255;
  }

  int getSeqGroup(int seqIdx, int entryIdx)
  {
    int entry = (this.seqStart[seqIdx] + entryIdx) * 5;
    // Byte 0 plus bits 6–7 of byte 4 form a 10-bit group index.
    return this.seqEntries[entry] & 255 | (this.seqEntries[entry + 4] & 192) << 2;
  }

  void computeSeqRect(int[] rect, int seqIdx, int entryIdx, int part, int flags, int offsetX, int offsetY)
  {
    // Repeats paintAnimFrame's offset and flag handling, but writes the part's bounds from posData
    // instead of drawing.
    int entry = (this.seqStart[seqIdx] + entryIdx) * 5;
    int group = this.seqEntries[entry] & 255 | (this.seqEntries[entry + 4] & 192) << 2;
    int dx;
    // Entry bytes 2 and 3 are signed offsets; a flip adds them instead of subtracting them.
    if((flags & 1) != 0) {
      dx = offsetX + this.seqEntries[entry + 2];
    } else {
      dx = offsetX - this.seqEntries[entry + 2];
    }

    int dy;
    if((flags & 2) != 0) {
      dy = offsetY + this.seqEntries[entry + 3];
    } else {
      dy = offsetY - this.seqEntries[entry + 3];
    }

    // The low 4 bits of entry byte 4 toggle the caller's flip flags.
    this.computePartRect(rect, group, part, flags ^ this.seqEntries[entry + 4] & 15, dx, dy);
  }

  short getPartCoord(int partOffset, int coordType)
  {
    // coordType 0 is the frame/group byte, 1 is x, 2 is y and 3 is the attribute. Wide parts read
    // x from bytes 1–2 and y from bytes 3–4 (pos = 2 * coordType - 1) as 16-bit little-endian
    // values; narrow parts return single signed bytes.
    int part = partOffset >> 2;
    if((this.flags & 1024) != 0) {
      if(coordType == 0) {
        return this.partData[part * 6];
      } else if(coordType == 3) {
        return this.partData[part * 6 + 5];
      } else {
        int pos = coordType * 2 - 1;
        return (short)((this.partData[part * 6 + pos] & 255) + ((this.partData[part * 6 + pos + 1] & 255) << 8));
      }
    } else {
      return this.partData[(part << 2) + coordType];
    }
  }

  void computePartRect(int[] rect, int groupIdx, int part, int flags, int offsetX, int offsetY)
  {
    // The records of group g are posData entries groupOffset[g] up to groupOffset[g + 1] - 1; a
    // part beyond them gives an all-zero rectangle.
    int partIdx = part + this.groupOffset[groupIdx];

    short x;
    short y;
    int w;
    int h;
    if (this.groupOffset[groupIdx + 1] <= partIdx) {
      rect[3] = 0;
      rect[2] = 0;
      rect[1] = 0;
      rect[0] = 0;
    } else {
      int groupStart = partIdx;
      x = 0;
      y = 0;
      w = 0;
      h = 0;
      if ((this.flags & 1024) != 0) {
        int pos = groupStart << 3;
        x = (short)((this.posData[pos++] & 255) | ((this.posData[pos++] & 255) << 8));
        y = (short)((this.posData[pos++] & 255) | ((this.posData[pos++] & 255) << 8));
        w = (this.posData[pos++] & 255) + ((this.posData[pos++] & 255) << 8);
        h = (this.posData[pos++] & 255) + ((this.posData[pos++] & 255) << 8);
      } else {
        int pos = groupStart << 2;
        x = this.posData[pos++];
        y = this.posData[pos++];
        w = this.posData[pos++] & 255;
        h = this.posData[pos++] & 255;
      }

      // A flip mirrors the box around the origin. With x 2, w 10 and offset 0, no flip gives left
      // -2 and a span of 2..12, while a flip gives left 12 and a span of -12..-2.
      int left;
      if ((flags & 1) != 0) {
        left = offsetX + (x + w);
      } else {
        left = offsetX - x;
      }

      int top;
      if ((flags & 2) != 0) {
        top = offsetY + (y + h);
      } else {
        top = offsetY - y;
      }

      rect[0] = -left;
      rect[1] = -top;
      rect[2] = rect[0] + w;
      rect[3] = rect[1] + h;
    }
  }

  void getPartBounds(int[] rect, int frame, int flags)
  {
    // Ignores flags and always gives the frame's unflipped box at the origin.
    rect[0] = 0;
    rect[1] = 0;
    rect[2] = this.frameWidth[frame] & 255;
    rect[3] = this.frameHeight[frame] & 255;
  }

  void paintAnimFrame(Graphics g, int seqIdx, int entryIdx, int x, int y, int flags, int offsetX, int offsetY)
  {
    // With offsets 0 and entry byte 2 equal to 5, the group is drawn at x + 5, or at x - 5 when
    // flipped horizontally.
    int entry = (this.seqStart[seqIdx] + entryIdx) * 5;
    int group = this.seqEntries[entry] & 255 | (this.seqEntries[entry + 4] & 192) << 2;
    int dx;
    if((flags & 1) != 0) {
      dx = offsetX + this.seqEntries[entry + 2];
    } else {
      dx = offsetX - this.seqEntries[entry + 2];
    }

    int dy;
    if((flags & 2) != 0) {
      dy = offsetY + this.seqEntries[entry + 3];
    } else {
      dy = offsetY - this.seqEntries[entry + 3];
    }

    this.drawSequence(g, group, x - dx, y - dy, flags ^ this.seqEntries[entry + 4] & 15, dx, dy);
  }

  void drawSequence(Graphics g, int group, int x, int y, int flags, int offsetX, int offsetY)
  {
    int count = this.groupSize[group] & 255;

    // Parts are drawn in index order, so later parts paint over earlier ones.
    for(int part = 0; part < count; ++part) {
      this.drawPart(g, group, part, x, y, flags, offsetX, offsetY);
    }

  }

  void drawPart(Graphics g, int groupIdx, int part, int x, int y, int flags, int clipX, int clipY)
  {
    int idx = (this.groupStart[groupIdx] + part) << 2;
    int attr = this.getPartCoord(idx, 3) & 255;
    int target = this.getPartCoord(idx, 0) & 255 | (attr & 192) << 2;
    // Part offsets are subtracted under a flip, which mirrors the group's layout about x, y.
    short dx = this.getPartCoord(idx, 1);
    short dy = this.getPartCoord(idx, 2);
    int px;
    if((flags & 1) != 0) {
      px = x - dx;
    } else {
      px = x + dx;
    }

    int py;
    if((flags & 2) != 0) {
      py = y - dy;
    } else {
      py = y + dy;
    }

    // Attribute bit 16 makes target a group index, drawn recursively with the combined flips;
    // otherwise target is a frame.
    if((attr & 16) != 0) {
      this.drawSequence(g, target, px, py, flags ^ attr & 15, clipX, clipY);
    } else {
      int fw = this.frameWidth[target] & 255;
      int fh = this.frameHeight[target] & 255;
      // A flipped frame is shifted back by its size so that it covers the mirror of its unflipped
      // span. With x 100, dx 10 and width 8, the span is 110..118 unflipped and 82..90 flipped.
      if((flags & 1) != 0) {
        px -= fw;
      }

      if((flags & 2) != 0) {
        py -= fh;
      }

      this.drawFrame(g, target, px, py, flags ^ attr & 15);
    }
  }

  /**
   * Draw a single glyph frame. Handles 3 frame types:
   * 0=sets the frame color, 1=sets the color and fills the frame rectangle,
   * 2=pixel graphic.
   * For pixel frames, draws the prebuilt image with drawRegion (flipped by flags),
   * or decodes the pixels and draws them with drawRGB when no image is built.
   */
  void drawFrame(Graphics g, int frame, int x, int y, int drawFlags)
  {
    int width = this.frameWidth[frame] & 255;
    int height = this.frameHeight[frame] & 255;
    Image image = null;
    if(width > 0 && height > 0) {
      // currentSheet picks the image set. Packed banks keep one Image per sheet, and frames are
      // cut out of it below.
      if(this.images != null && this.currentSheet < this.images.length && this.images[this.currentSheet] != null) {
        if((this.flags & 536870912) != 0) {
          image = this.images[this.currentSheet][0];
        } else {
          image = this.images[this.currentSheet][frame];
        }
      }

      // Pixel frame (or index past the type table): draw image or decoded pixels
      if(frame >= this.glyphType.length || this.glyphType[frame] == 2) {
        // Without an Image, the frame is decoded on every call, which needs the raw data that
        // freeRawData drops.
        if(image == null) {
          int[] rgb = this.decodeFrame(frame, drawFlags);
          if(rgb == null) {
            return;
          } else if(width + x > 0 && height + y > 0) {
            int rgbOffset = 0;
            int scanLength = width;

            if(this.drawRgbFallback) {
              g.drawRGB(rgb, rgbOffset, scanLength, x, y, width, height, this.hasAlpha);
            } else {
              try {
                g.drawRGB(rgb, rgbOffset, scanLength, x, y, width, height, this.hasAlpha);
              } catch (Exception e) {
                System.out.println("--Err --- " + e);
                e.printStackTrace();
              }
            }

            rgb = null;
            return;
          } else {
            return;
          }
        } else {
          int regionWidth = image.getWidth();
          int regionHeight = image.getHeight();
          int srcX = 0;
          int srcY = 0;
          // A packed image holds every frame, so the region comes from the frame's source x/y and
          // size; otherwise the whole per-frame Image is drawn.
          if((this.flags & 536870912) != 0) {
            srcX = this.frameX[frame] & 255;
            srcY = this.frameY[frame] & 255;
            regionWidth = this.frameWidth[frame] & 255;
            regionHeight = this.frameHeight[frame] & 255;
          }

          byte transform;
          // Flip bits map to MIDP Sprite transforms: horizontal to TRANS_MIRROR (2), vertical to
          // TRANS_MIRROR_ROT180 (1), and both to TRANS_ROT180 (3).
          if((drawFlags & 1) != 0) {
            if((drawFlags & 2) != 0) {
              transform = 3;
            } else {
              transform = 2;
            }
          } else if((drawFlags & 2) != 0) {
            transform = 1;
          } else {
            transform = 0;
          }

          g.drawRegion(image, srcX, srcY, regionWidth, regionHeight, transform, x, y, 0);
          image = null;
        }
      } else {
        // Colour frames always set the colour, and only type 1 also fills, so a type 0 frame just
        // changes the colour left on g for later drawing.
        g.setColor(this.glyphColor[frame]);
        if(this.glyphType[frame] != 0) {
          g.fillRect(x, y, width, height);
          return;
        }
      }
    }

  }

  /**
   * Decode a pixel frame to int[] ARGB values using the current sheet's palette.
   * Supported encodings:
   *   25840 - run-length (low bits = palette index, high bits = extra repeat count)
   *   10225 - byte run-length (high bit set = repeated color, else single index)
   *   22258 - byte run-length (high bit set = literal run, else repeated color)
   *   5632, 1024, 512 - packed 4-, 2- and 1-bit indices
   *   22018 - raw 8-bit indices
   * Applies horizontal/vertical flipping based on flags.
   * Uses pixelBuffer (4096 int) as decode buffer to avoid allocation.
   */
  int[] decodeFrame(int frame, int drawFlags)
  {
    // Only pixel frames with their raw data still loaded are decoded. Colour frames and freed
    // banks return null, and so does a sheet index without a palette.
    if(this.pixels != null && this.pixelOffsets != null && this.glyphType[frame] == 2) {
      int fw = this.frameWidth[frame] & 255;
      int fh = this.frameHeight[frame] & 255;
      int[] buf = pixelBuffer;
      if(this.currentSheet >= this.palettes.length) {
        return null;
      } else {
        int[] pal = this.palettes[this.currentSheet];
        if(pal == null) {
          return null;
        } else {
          byte[] src = this.pixels;
          int pos = this.pixelOffsets[frame];
          int writeIdx = 0;
          // Decoding fills fw * fh entries of the 4096-int shared buffer, so a frame can be at
          // most 64 by 64.
          int pixelCount = fw * fh;
          int idx;
          int cnt;

          if(this.encoding == 25840) {
            // Run-length: low bits = palette index, high bits = extra repeat count
            while(writeIdx < pixelCount) {
              // Each byte holds an index in its low indexShift bits and an extra repeat count
              // above them; with 16 colours, 0x35 writes pal[5] four times (3 + 1).
              int run = src[pos++] & 255;
              int paletteIdx = run & this.indexMask;
              cnt = run >> this.indexShift;
              idx = pal[paletteIdx];

              while(cnt-- >= 0) {
                buf[writeIdx++] = idx;
              }
            }
          } else if(this.encoding == 10225) {
            // 0x27F1: variable-length RLE
            while(writeIdx < pixelCount) {
              // For example, 0x83 0x05 gives three pixels of pal[5], and 0x05 alone gives one.
              int code = src[pos++] & 255;
              if(code > 127) {
                // High bit set: repeat color for (code - 128) pixels
                cnt = code - 128;
                idx = pal[src[pos++] & 255];

                while(cnt-- > 0) {
                  buf[writeIdx++] = idx;
                }
              } else {
                // High bit clear: code is a palette index
                buf[writeIdx++] = pal[code];
              }
            }
          } else if(this.encoding == 22258) {
            // 0x56F2: literal or repeated runs
            while(writeIdx < pixelCount) {
              // For example, 0x82 0x01 0x02 gives pal[1] then pal[2], and 0x03 0x07 gives three
              // pixels of pal[7].
              int code = src[pos++] & 255;
              if(code > 127) {
                // High bit set: literal run — (code - 128) raw indices
                cnt = code - 128;

                while(cnt-- > 0) {
                  buf[writeIdx++] = pal[src[pos++] & 255];
                }
              } else {
                // High bit clear: next index repeated for code pixels
                cnt = code;
                idx = pal[src[pos++] & 255];

                while(cnt-- > 0) {
                  buf[writeIdx++] = idx;
                }
              }
            }
          } else if(this.encoding == 5632) {
            // 4-bit packed: 2 pixels per byte
            while(writeIdx < pixelCount) {
              // The high nibble is the left pixel: 0x3A gives pal[3] then pal[10].
              buf[writeIdx++] = pal[src[pos] >> 4 & 15];
              buf[writeIdx++] = pal[src[pos] & 15];
              ++pos;
            }
          } else if(this.encoding == 1024) {
            // 2-bit packed: 4 pixels per byte
            while(writeIdx < pixelCount) {
              // The most significant bit pair is the leftmost pixel.
              buf[writeIdx++] = pal[src[pos] >> 6 & 3];
              buf[writeIdx++] = pal[src[pos] >> 4 & 3];
              buf[writeIdx++] = pal[src[pos] >> 2 & 3];
              buf[writeIdx++] = pal[src[pos] & 3];
              ++pos;
            }
          } else if(this.encoding == 512) {
            // 1-bit packed: 8 pixels per byte
            while(writeIdx < pixelCount) {
              // The most significant bit is the leftmost pixel.
              buf[writeIdx++] = pal[src[pos] >> 7 & 1];
              buf[writeIdx++] = pal[src[pos] >> 6 & 1];
              buf[writeIdx++] = pal[src[pos] >> 5 & 1];
              buf[writeIdx++] = pal[src[pos] >> 4 & 1];
              buf[writeIdx++] = pal[src[pos] >> 3 & 1];
              buf[writeIdx++] = pal[src[pos] >> 2 & 1];
              buf[writeIdx++] = pal[src[pos] >> 1 & 1];
              buf[writeIdx++] = pal[src[pos] & 1];
              ++pos;
            }
          } else if(this.encoding == 0x5602) {
            // Raw 8-bit palette indices, 1 byte per pixel
            while(writeIdx < pixelCount) {
              buf[writeIdx++] = pal[src[pos++] & 255];
            }
          }

          // Horizontal flip (in-place swap using temp)
          if((drawFlags & 1) != 0) {
            // Swaps columns from left and right in every row, moving inward. Width 4 swaps 0 with
            // 3, then 1 with 2; the middle column of an odd width stays in place.
            int left = 0;
            int right = fw - 1;

            while(left < right) {
              for(cnt = 0; cnt < pixelCount; cnt += fw) {
                idx = buf[cnt + left];
                buf[cnt + left] = buf[cnt + right];
                buf[cnt + right] = idx;
              }

              ++left;
              --right;
            }
          }

          // Vertical flip (in-place swap using temp)
          if((drawFlags & 2) != 0) {
            // Swaps whole rows from the top and bottom toward the middle; top and bottom are
            // buffer offsets, so each step moves them by fw.
            int top = 0;
            int bottom = (fh - 1) * fw;

            while(top < bottom) {
              for(cnt = 0; cnt < fw; ++cnt) {
                idx = buf[top + cnt];
                buf[top + cnt] = buf[bottom + cnt];
                buf[bottom + cnt] = idx;
              }

              top += fw;
              bottom -= fw;
            }
          }

          // The shared buffer itself is returned, not a copy.
          return buf;
        }
      }
    } else {
      return null;
    }
  }

  void setCurrentSheet(int sheet)
  {
    // Selects the palette and Image set for later drawFrame and decodeFrame calls; there is no
    // range check here.
    this.currentSheet = sheet;
  }

  int lineHeight()
  {
    // For example, frame 1 at height 12 with spacing 3 gives 15 pixels per line.
    return this.lineSpacing + this.getLineHeight(0);
  }

  static void setTextRange(int start, int end)
  {
    // Limits later measureText and drawText calls to characters start to end - 1. -1 on either
    // side means the string's start or end, and the range stays set until changed.
    clipStart = start;
    clipEnd = end;
  }

  void measureText(String text)
  {
    // Results go to the static maxLineWidth and totalHeight, so each call overwrites the previous
    // measurement for every bank.
    maxLineWidth = 0;
    totalHeight = this.getLineHeight(0);
    int curX = 0;

    int start = clipStart >= 0 ? clipStart : 0;
    int end = clipEnd >= 0 ? clipEnd : text.length();

    for(int i = start; i < end; ++i) {
      int ch = text.charAt(i);
      if(ch == 32) {
        // Space
        curX += this.charSpacing + (fixedWidth != -1 ? fixedWidth : this.getCharWidth(0));
      } else if(ch == 94) {
        // '^' = newline/wrap break: record line width, advance Y
        if(curX > maxLineWidth) {
          maxLineWidth = curX;
        }
        curX = 0;
        totalHeight += this.lineSpacing + this.getLineHeight(0);
      } else if(ch != 123 && ch != 125) {
        // Skip {} markup chars
        int glyph = this.mapChar(ch);
        // Glyph indexes past the last group fall back to group 31.
        if(glyph >= this.groupSize.length) {
          glyph = 31;
        }

        curX += this.charSpacing + (fixedWidth != -1 ? fixedWidth : this.getCharWidth(glyph)) + this.getExtraSpacing(glyph);
      }
    }

    if(curX > maxLineWidth) {
      maxLineWidth = curX;
    }

  }

  void drawText(Graphics g, String text, int x, int y, int maxChars, int anchor)
  {
    // Anchor bits follow MIDP Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. 43 is their
    // union, and only then is the text measured, so the whole block shifts by its widest line and
    // full height.
    if((anchor & 43) != 0) {
      this.measureText(text);
      if((anchor & 8) != 0) {
        x -= maxLineWidth;
      } else if((anchor & 1) != 0) {
        x -= maxLineWidth >> 1;
      }

      if((anchor & 32) != 0) {
        y -= totalHeight;
      } else if((anchor & 2) != 0) {
        y -= totalHeight >> 1;
      }
    }

    int curX = x;
    int curY = y;
    // A positive maxChars cuts the range at that absolute character index, but only when clipEnd
    // is already set beyond it.
    if(maxChars > 0 && clipEnd > maxChars) {
      clipEnd = maxChars;
    }

    int start = clipStart >= 0 ? clipStart : 0;
    int end = clipEnd >= 0 ? clipEnd : text.length();

    for(int i = start; i < end; ++i) {
      int ch = text.charAt(i);
      if(ch == 32) {
        curX += this.charSpacing + (fixedWidth != -1 ? fixedWidth : this.getCharWidth(0));
      } else if(ch == 94) {
        curX = x;
        curY += this.lineSpacing + this.getLineHeight(0);
      } else if(ch != 123 && ch != 125) {
        int glyph = this.mapChar(ch);
        if(glyph >= this.groupSize.length) {
          glyph = 31;
        }

        if(fixedWidth != -1) {
          // Fixed width centres each glyph in its cell. A cell of 10 and a glyph of 6 shift the
          // pen 2 before drawing and 8 after, 10 in all.
          curX += (fixedWidth - this.getCharWidth(glyph)) / 2;
        }

        // The glyph index names a group, which is drawn unflipped at the pen position.
        this.drawSequence(g, glyph, curX, curY, 0, 0, 0);
        curX += this.charSpacing + (fixedWidth != -1 ? fixedWidth - (fixedWidth - this.getCharWidth(glyph)) / 2 : this.getCharWidth(glyph)) + this.getExtraSpacing(glyph);
      }
    }

  }

  void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    this.drawText(g, text, x, y, -1, anchor);
  }

  int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int startLine, int numLines, int flags, int mode)
  {
    // Always passes -1 for ellipsisWidth, so no character limit applies.
    return this.layoutText(g, text, x, y, maxWidth, startLine, numLines, -1, flags, mode);
  }

  /**
   * Core text layout engine. Wraps text by words (^ = explicit line break).
   * Can render to screen, measure total width/height, or find line-break positions.
   * Modes: 0=draw all lines, 1=measure height, 2=draw a range of lines and return the line count,
   * 3=count lines, 4=measure width, 5=end offset of the last line in a range.
   */
  int layoutText(Graphics g, String text, int x, int y, int maxWidth, int startLine, int numLines, int ellipsisWidth, int flags, int mode)
  {
    int lineCount = 0;
    int textLen = text.length();
    // lineBreaks[n] holds the index of the space or '^' that ends line n, and finally the text
    // length for the last line; it has room for 200 entries.
    int[] lineBreaks = new int[200];
    int lineWidth = 0;
    int totalHeight = 0;
    int lastSpaceWidth = 0;
    boolean forceBreak = false;
    int widestLine = 0;

    for(int i = 0; i < textLen; ++i) {
      int ch = text.charAt(i);
      if(ch == 32) {
        // Space: record as potential line break point
        forceBreak = false;
        // lastSpaceWidth is the width before this space; lineBreaks keeps only the latest space of
        // the current line, where a wrap will break.
        lastSpaceWidth = lineWidth;
        lineBreaks[lineCount] = i;
        if(lineWidth > widestLine) {
          widestLine = lineWidth;
        }
        lineWidth += this.charSpacing + (fixedWidth != -1 ? fixedWidth : this.getCharWidth(0));
      } else if(ch == 94) {
        // '^' = explicit line break
        forceBreak = false;
        if(lineWidth > widestLine) {
          widestLine = lineWidth;
        }
        lineWidth = 0;
        lastSpaceWidth = 0;
        // '^' ends the line at once, and its index is kept as that line's break.
        lineBreaks[lineCount++] = i;
        totalHeight += this.lineSpacing + this.getLineHeight(0);
      } else if(ch != 123 && ch != 125) {
        // Regular character (skip {} markup)
        int glyph = this.mapChar(ch);
        if(glyph >= this.groupSize.length) {
          glyph = 31;
        }

        lineWidth += this.charSpacing + (fixedWidth != -1 ? fixedWidth : this.getCharWidth(glyph)) + this.getExtraSpacing(glyph);
        // Glyphs 1–15, 26–32 and 59–63 never start a wrap. By mapChar's ASCII offset these include
        // '!' to '/', ':' to '@' and '[' to '_', so such marks stay on their line even past
        // maxWidth.
        if(lineWidth > maxWidth && (glyph <= 0 || glyph > 15) && (glyph < 26 || glyph > 32) && (glyph < 59 || glyph > 63)) {
          // Line exceeded maxWidth (outside a few glyph ranges):
          // carry the text after the last space to a new line
          lineWidth = lineWidth - lastSpaceWidth - this.charSpacing;
          lastSpaceWidth = 0;
          ++lineCount;
          totalHeight += this.lineSpacing + this.getLineHeight(0);
          if(lineWidth > widestLine) {
            // When the carried width beats every line so far and the new line's slot holds 0, a
            // space is inserted before the previous character (i is decremented first). The scan
            // then restarts from 0 with its counters reset, and the modified text is also what
            // gets drawn later.
            if(lineBreaks[lineCount] == 0) {
              // No prior line break: insert artificial space and re-loop
              --i;
              text = text.substring(0, i) + " " + text.substring(i, textLen);
              textLen = text.length();
              widestLine = 0;
              totalHeight = 0;
              lastSpaceWidth = 0;
              lineWidth = 0;
              lineCount = 0;
              i = -1;
              continue;
            }

            widestLine = lineWidth;
            // Marks that the last line began with an overflow; a later space or '^' clears it.
            forceBreak = true;
          }
        }
      }
    }

    // Close last line
    if(forceBreak) {
      // If the text ends right after such a forced wrap, that extra line is dropped, as long as
      // more than one line remains.
      if(lineCount > 1) {
        --lineCount;
      }
    }

    // Closes the final line at the text length, so lineCount now equals the number of lines.
    lineBreaks[lineCount++] = textLen;
    if(lineWidth > widestLine) {
      widestLine = lineWidth;
    }

    int lineHeight = this.lineSpacing + this.getLineHeight(0);
    if(mode == 2 || mode == 3) {
      // Height counts spacing only between lines: 4 lines of 15 with spacing 3 give 57. Modes 2
      // and 3 use the requested numLines instead of the real count.
      totalHeight = lineHeight * numLines - this.lineSpacing;
    } else {
      totalHeight = lineHeight * lineCount - this.lineSpacing;
    }

    // Calculate y-offset based on vertical alignment flags
    if(mode == 0 || mode == 2) {
      // 2 is VCENTER and 32 is BOTTOM. The block is moved once here, and each line is then drawn
      // top-anchored.
      if((flags & 2) != 0) {
        y -= totalHeight >> 1;
      } else if((flags & 32) != 0) {
        y -= totalHeight;
      }

      int startIdx = mode == 0 ? 0 : startLine;
      // Mode 0 draws every line; mode 2 draws lines startLine up to startLine + numLines, clamped
      // to the line count.
      int endIdx = mode == 0 ? lineCount : (startLine + numLines > lineCount ? lineCount : startLine + numLines);
      int savedSheet = currentSheet;

      for(int i = startIdx; i < endIdx; ++i) {
        // Each line starts one past the previous break, skipping the space or '^', and ends at its
        // own break. The range reaches drawText through the static clip fields.
        clipStart = i > 0 ? lineBreaks[i - 1] + 1 : 0;
        clipEnd = lineBreaks[i];
        int charX = text.indexOf("~", clipStart);
        // A '~' in the line splits it. The part before it is drawn at x 20 anchored 20 (TOP|LEFT),
        // and the part after at x 300 anchored 24 (TOP|RIGHT), whatever x was given.
        if(charX > -1 && charX < clipEnd) {
          // '~' marker: right-align text after the tilde
          int savedEnd = clipEnd;
          clipEnd = charX;
          this.drawString(g, text, 20, y + (i - startIdx) * lineHeight, 20);
          clipStart = charX + 1;
          clipEnd = savedEnd;
          this.drawString(g, text, 300, y + (i - startIdx) * lineHeight, 24);
        } else {
          // flags & 13 keeps HCENTER, LEFT and RIGHT, and 16 forces TOP because vertical alignment
          // is already applied. The limit is passed as maxChars only when it is not past the line
          // end.
          this.drawText(g, text, x, y + (i - startIdx) * lineHeight, ellipsisWidth > clipEnd ? -1 : ellipsisWidth, flags & 13 | 16);
        }
      }

      // Resetting the range lets later drawString calls cover whole strings again.
      currentSheet = savedSheet;
      clipStart = -1;
      clipEnd = -1;
    }

    if(mode == 2 || mode == 3) {
      return lineCount;
    } else if(mode == 4) {
      return widestLine;
    } else if(mode == 5) {
      int lastBreak = 0;

      // Mode 5 returns the break index ending the last line of the requested range, or 0 when the
      // range holds no line.
      for(int line = startLine; line < (startLine + numLines > lineCount ? lineCount : startLine + numLines); ++line) {
        lastBreak = lineBreaks[line];
      }

      return lastBreak;
    } else {
      // Modes 0 and 1 return the block height.
      return totalHeight;
    }
  }

  void drawParagraph(Graphics g, String text, int x, int y, int flags)
  {
    // Wraps at 320 pixels and draws all lines.
    this.drawWrapped(g, text, x, y, 320, -1, -1, flags, 0);
  }

  void drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int flags)
  {
    this.drawWrapped(g, text, x, y, maxWidth, -1, -1, flags, 0);
  }

  int measureHeight(String text, int maxWidth)
  {
    // g may be null because mode 1 never draws; flags 20 is TOP|LEFT.
    return this.drawWrapped(null, text, 0, 0, maxWidth, -1, -1, 20, 1);
  }

  void drawParagraphPage(Graphics g, String text, int x, int y, int maxWidth, int startLine, int numLines, int maxChars, int flags)
  {
    // maxChars is the absolute character limit applied to each drawn line.
    this.layoutText(g, text, x, y, maxWidth, startLine, numLines, maxChars, flags, 2);
  }

  int countLines(String text, int maxWidth)
  {
    // Mode 3 returns the real line count, and g may be null because it never draws.
    return this.drawWrapped(null, text, 0, 0, maxWidth, -1, -1, 20, 3);
  }

  int visibleLength(String text, int maxWidth, int startLine, int numLines)
  {
    // Returns the text offset where the given page of lines ends.
    return this.drawWrapped(null, text, 0, 0, maxWidth, startLine, numLines, 20, 5);
  }

  /**
   * Map input characters to font glyph indices.
   * Handles: symbols, accented Latin letters, Cyrillic, ASCII offset.
   */
  int mapChar(int ch)
  {
    // The result is a group index. Most characters lose 32 (ASCII), Latin-1 from 191 loses 100 and
    // Cyrillic from 1040 loses 884, so 'A' 65 gives 33, '¿' 191 gives 91 and 'А' 1040 gives 156.
    if(ch == 169) {
      ch = 122;       // ©
    } else if(ch == 174) {
      ch = 129;       // ®
    } else if(ch == 161) {
      ch = 123;       // ¡
    } else if(ch == 176) {
      ch = 154;       // °
    } else if(ch == 223) {
      ch = 155;       // ß
    } else if(ch != 304 && ch != 305) {
      if(ch != 286 && ch != 287) {
        if(ch != 350 && ch != 351) {
          if(ch != 260 && ch != 261) {
            if(ch != 280 && ch != 281) {
              if(ch != 262 && ch != 263) {
                if(ch != 321 && ch != 322) {
                  if(ch != 323 && ch != 324) {
                    if(ch != 346 && ch != 347) {
                      if(ch != 377 && ch != 378) {
                        if(ch != 379 && ch != 380) {
                          if(ch != 268 && ch != 269) {
                            if(ch != 270 && ch != 271) {
                              if(ch != 282 && ch != 283) {
                                if(ch != 327 && ch != 328) {
                                  if(ch != 344 && ch != 345) {
                                    if(ch != 352 && ch != 353) {
                                      if(ch != 356 && ch != 357) {
                                        if(ch != 366 && ch != 367) {
                                          if(ch != 221 && ch != 253) {
                                            if(ch != 381 && ch != 382) {
                                              if(ch == 1025) {
                                                ch = 220;       // Ё
                                              } else if(ch == 8470) {
                                                ch = 64;        // №
                                              } else if(ch >= 1040) {
                                                ch -= 884;      // Cyrillic letters from А
                                              } else if(ch >= 191) {
                                                ch -= 100;      // Latin-1 characters from ¿
                                              } else if(ch > 32) {
                                                // Characters at 32 and below come back unchanged.
                                                ch -= 32;       // ASCII offset
                                              }
                                            } else {
                                              ch = 242;
                                            }
                                          } else {
                                            ch = 241;
                                          }
                                        } else {
                                          ch = 240;
                                        }
                                      } else {
                                        ch = 239;
                                      }
                                    } else {
                                      ch = 238;
                                    }
                                  } else {
                                    ch = 237;
                                  }
                                } else {
                                  ch = 236;
                                }
                              } else {
                                ch = 235;
                              }
                            } else {
                              ch = 234;
                            }
                          } else {
                            ch = 233;
                          }
                        } else {
                          ch = 232;
                        }
                      } else {
                        ch = 231;
                      }
                    } else {
                      ch = 230;
                    }
                  } else {
                    ch = 229;
                  }
                } else {
                  ch = 228;
                }
              } else {
                ch = 227;
              }
            } else {
              ch = 226;
            }
          } else {
            ch = 225;
          }
        } else {
          ch = 224;
        }
      } else {
        ch = 223;
      }
    } else {
      ch = 222;
    }
    return ch;
  }

  /**
   * Draw an animated sequence frame (self-ticking).
   * Each sequence entry specifies a frame group and tick count.
   * Ticks advance each call; when ticks exceed the entry's hold time,
   * advances to next frame. Wraps around if loop is set, else stays on the last frame.
   */
  void drawAnimated(Graphics g, int seqIdx, boolean loop, int x, int y, int flags, int clipX, int clipY)
  {
    // Per-sequence frame and tick state is created on the first call, sized by the sequence count,
    // and shared by every caller drawing the same sequence.
    if(this.seqFrame == null) {
      this.seqFrame = new int[this.seqLength.length];
      this.seqTicks = new int[this.seqLength.length];
    }

    // A negative tick count stops the sequence from drawing at all.
    if(this.seqTicks[seqIdx] < 0) {
      return;
    }

    int holdTicks = this.getSeqHold(seqIdx, this.seqFrame[seqIdx]);
    // An entry with hold 0 draws nothing and never advances.
    if(holdTicks == 0) {
      return;
    }

    // The post-increment compares before counting. With hold 3, calls at ticks 0, 1 and 2 show
    // entry 0; the call at 3 resets ticks to 1 and shows entry 1, which then holds for ticks 1 and
    // 2 too, so each entry shows for three calls.
    if(this.seqTicks[seqIdx]++ >= holdTicks) {
      this.seqTicks[seqIdx] = 1;
      this.seqFrame[seqIdx]++;
      // Past the last entry, looping restarts at entry 0; otherwise the frame steps back and stays
      // on the last entry.
      if(this.seqFrame[seqIdx] >= this.frameCount(seqIdx)) {
        if(loop) {
          this.seqFrame[seqIdx] = 0;
        } else {
          this.seqFrame[seqIdx]--;
        }
      }
    }

    // Drawn with offsets 0, so only the entry's own offsets place the group.
    this.paintAnimFrame(g, seqIdx, this.seqFrame[seqIdx], x, y, flags, 0, 0);
  }
}
