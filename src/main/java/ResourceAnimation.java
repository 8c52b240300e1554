/*
 * Loads a binary animation file and draws it with MIDP graphics. The file holds image names, cut
 * rectangles on those images, frames built from positioned cuts, per-frame lists of typed
 * rectangles (blocks), and films, which are sequences of frame indices. The caller calls load or
 * loadFromPath, which runs parse, and then calls createImages before drawFrame. drawFrame and
 * getFrameBlocks both turn a film and a position in it into one frame index, and that index
 * selects both the tiles to draw and the block rectangles to return. getBounds gives the union of
 * all frames' tiles, computed once and cached until the next parse.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceAnimation
{
  private String[] resNames;         //图片名列表
  private Image[] resImages;         //图片列表
  /**
   * Each cut's index into resNames, and also into resImages once they are loaded.
   */
  private short[] resPicIndex;        //每个切割对应的图片
  private short[] resX;               //切割的范围x
  private short[] resY;               //切割的范围y
  private short[] resWidth;           //切割的范围width
  private short[] resHeight;          //切割的范围height
  /**
   * A MIDP transform value for each cut. XOR with 2 toggles the TRANS_MIRROR bit to mirror the cut
   * horizontally.
   */
  private byte[] resFlags;           //切割的变换标志

  /**
   * Indexed by cut index and filled only when Config.cutSpLibImg is set. Each entry is that cut
   * already clipped and transformed.
   */
  private Image[] processedImages;                               //处理后的图片
  private short[][] frameTileX;       //每帧图片里block的坐标x的集合
  private short[][] frameTileY;       //每帧图片里block的坐标y的集合
  /**
   * Indexed as [frame][tile]; each value is a cut index into the res* arrays and processedImages.
   */
  private short[][] frameTileResIndex;//每个切割后的图片

  /**
   * The block arrays are indexed as [frame][block], using the same frame index that films yields.
   */
  public short[][] blockX;            //区块x
  public short[][] blockY;            //区块y
  public short[][] blockWidth;        //区块width
  public short[][] blockHeight;       //区块height
  public byte[][] blockFlags;        //区块类型

  /**
   * Indexed as [film][position]; each value is a frame index.
   */
  private short[][] films;

  /**
   * The only version byte that parse accepts.
   */
  private byte formatVersion = 1;  //av文件版本
  private String basePath;
  public String fileName;      //av文件的路径
  public boolean imagesCreated;
  private boolean debugLog;

  /**
   * Holds x, y, width and height. It is reset by parse and filled lazily by getBounds.
   */
  private short[] cachedBounds;


  /**
   * The box starts at 0,0, so it always contains the origin. Example: tiles at x=-10 with width 20
   * and at x=5 with width 30 give minx -10 and maxx 35, so x=-10 and width=45. The same array is
   * returned on later calls.
   */
  public final short[] getBounds()
  {
    if (cachedBounds == null)
    {
      short minx = 0;
      short miny = 0;

      short maxx = 0;
      short maxy = 0;

      for (int i = 0; (frameTileX != null && i < frameTileX.length); i++)
      {
        for (int j = 0; (frameTileX[i] != null && j < frameTileX[i].length); j++)
        {
          if (minx > frameTileX[i][j])
          {
            minx = frameTileX[i][j];
          }
          // A tile's right edge is its offset plus the width of the cut it shows.
          if (maxx < frameTileX[i][j] + resWidth[frameTileResIndex[i][j]])
          {
            maxx = (short) (frameTileX[i][j] + resWidth[frameTileResIndex[i][j]]);
          }
        }

        // Vertical extents use the same cut lookup, with heights instead of widths.
        for (int j = 0; (frameTileY[i] != null && j < frameTileY[i].length); j++)
        {
          if (miny > frameTileY[i][j])
          {
            miny = frameTileY[i][j];
          }
          if (maxy < frameTileY[i][j] + resHeight[frameTileResIndex[i][j]])
          {
            maxy = (short) (frameTileY[i][j] + resHeight[frameTileResIndex[i][j]]);
          }
        }
      }
      //索引x,y,w,h
      cachedBounds = new short[]
      {
        minx, miny, (short) (maxx - minx), (short) (maxy - miny)
      };
    }

    return cachedBounds;
  }

  /**
   * 加载av文件
   * @param s 带路径的文件名
   * @param basePath 资源文件夹,不传的话会以文件路径作为资源文件夹
   * @return 是否加载成功
   */
  public final boolean loadFromPath(String s, String basePath)
  {
    byte[] data;
    // A file that cannot be read returns false and changes no field.
    if ((data = AssetUtils.readResourceBytes(s)) != null)
    {
      fileName = s;
      if (basePath == null)
      {
        // Without an explicit folder, the folder of the file is used: "/anim/hero.av" gives
        // "/anim/". A name without '/' gives "", which the steps below turn into "/".
        this.basePath = fileName.substring(0, fileName.lastIndexOf('/') + 1);
      } else
      {
        this.basePath = basePath;
      }

      // Image names are appended directly to basePath, so it must start and end with '/'.
      if (!this.basePath.startsWith("/"))
      {
        this.basePath = "/" + this.basePath;
      }
      if (!this.basePath.endsWith("/"))
      {
        this.basePath += "/";
      }

      // fileName and basePath are already set even if parse then fails.
      return parse(data);
    }
    System.out.println("文件" + s + "不存在");
    return false;
  }


  /**
   * 加载av文件
   * @param s 带路径的文件名
   * @return 是否加载成功
   */
  public final boolean load(String s)
  {
    return loadFromPath(s, null);
  }

  /**
   * Requires a successful parse, because resNames must be non-null. group is passed straight to
   * ImageLoader.load.
   */
  public final void createImages(boolean flip, int group)
  {
    // Cleared first, so that a run without pre-cutting leaves no images from an earlier call.
    processedImages = null;
    imagesCreated = false;
    resImages = new Image[resNames.length];

    for (int i = 0; i < resNames.length; i++)
    {
      resImages[i] = ImageLoader.load(basePath + resNames[i], group);
    }

    // Pre-cutting bakes each cut's transform into its own image. flip mirrors every cut at this
    // point by toggling the mirror bit.
    if (Config.cutSpLibImg)
    {
      imagesCreated = true;
      //预先切割出每一块图片,之后不再保留原图
      processedImages = new Image[(int) resX.length];
      for (int ii = 0; ii < resX.length; ++ii)
      {
        if (flip)
        {
          // An image that failed to load leaves its cut's slot null.
          if (resImages[resPicIndex[ii]] != null)
          {
            processedImages[ii] = Image.createImage(resImages[resPicIndex[ii]],
                resX[ii], resY[ii], resWidth[ii], resHeight[ii], resFlags[ii] ^ 2);
          }
        } else
        {
          if (resImages[resPicIndex[ii]] != null)
          {
            processedImages[ii] = Image.createImage(resImages[resPicIndex[ii]],
                resX[ii], resY[ii], resWidth[ii], resHeight[ii], resFlags[ii]);
          }
        }
      }
      // The source images are dropped, so drawing must then use processedImages.
      resImages = null;
    }
  }

  /**
   * Sections are read in a fixed order: the two-byte "av" tag, version, names, cuts, frames,
   * blocks and films. A count of zero or less skips its section and leaves the matching fields as
   * they were.
   */
  private boolean parse(byte[] buffer)
  {
    cachedBounds = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
    DataInputStream dis = new DataInputStream(bais);

    try
    {
      byte[] avFlag = new byte[2];
      dis.read(avFlag);
      if (!"av".equals(new String(avFlag)))
      {
        System.out.println("不是合法的av文件");
        return false;
      }

      byte formatVersion = dis.readByte();
      if (formatVersion != this.formatVersion)
      {
        System.out.println("动画版本不符要求");
        return false;
      }

      short resNamesCount;
      // Names are read with readUTF, each prefixed by its length.
      if ((resNamesCount = dis.readShort()) > 0)
      {
        resNames = new String[resNamesCount];
        for (int ii = 0; ii < resNamesCount; ii++)
        {
          resNames[ii] = dis.readUTF();
        }
      }

      short resIndexCount;
      if ((resIndexCount = dis.readShort()) > 0)
      {
        resPicIndex = new short[resIndexCount];
        resX = new short[resIndexCount];
        resY = new short[resIndexCount];
        resWidth = new short[resIndexCount];
        resHeight = new short[resIndexCount];
        resFlags = new byte[resIndexCount];
        // One flag for each of x, y, width and height. A flag of 1 means two-byte shorts; any
        // other value means one unsigned byte (0..255).
        byte[] flags = new byte[4];
        dis.read(flags);
        if (debugLog)
        {
          if (resNamesCount > 255)
          {
            System.out.println("resPicIndex使用short");
          } else
          {
            System.out.println("resPicIndex使用byte");
          }

          if (flags[0] == 1)
          {
            System.out.println("resX使用short");
          } else
          {
            System.out.println("resX使用byte");
          }


          if (flags[1] == 1)
          {
            System.out.println("resY使用short");
          } else
          {
            System.out.println("resY使用byte");
          }


          if (flags[2] == 1)
          {
            System.out.println("resWidth使用short");
          } else
          {
            System.out.println("resWidth使用byte");
          }


          if (flags[3] == 1)
          {
            System.out.println("resHeight使用short");
          } else
          {
            System.out.println("resHeight使用byte");
          }
        }

        for (int ii = 0; ii < resIndexCount; ii++)
        {
          // An unsigned byte can only address 256 names, so more than 255 names switches the image
          // index to a short.
          if (resNamesCount > 255)
          {
            resPicIndex[ii] = dis.readShort();
          } else
          {
            // Masking with 0xFF reads the byte as unsigned, so a stored byte of -1 becomes 255.
            resPicIndex[ii] = (short) (dis.readByte() & 0x00FF);
          }
          if (flags[0] == 1)
          {
            resX[ii] = dis.readShort();
          } else
          {
            resX[ii] = (short) (dis.readByte() & 0x00FF);
          }


          if (flags[1] == 1)
          {
            resY[ii] = dis.readShort();
          } else
          {
            resY[ii] = (short) (dis.readByte() & 0x00FF);
          }


          if (flags[2] == 1)
          {
            resWidth[ii] = dis.readShort();
          } else
          {
            resWidth[ii] = (short) (dis.readByte() & 0x00FF);
          }

          if (flags[3] == 1)
          {
            resHeight[ii] = dis.readShort();
          } else
          {
            resHeight[ii] = (short) (dis.readByte() & 0x00FF);
          }


          resFlags[ii] = dis.readByte();
        }
      }


      short frameIndexCount;
      if ((frameIndexCount = dis.readShort()) > 0)
      {
        // Three flags, for tile x, tile y and cut index.
        byte[] flags = new byte[3];
        dis.read(flags);

        if (debugLog)
        {
          if (flags[0] == 1)
          {
            System.out.println("resWidth使用short");
          } else
          {
            System.out.println("resWidth使用byte");
          }


          if (flags[1] == 1)
          {
            System.out.println("frameTileY使用short");
          } else
          {
            System.out.println("frameTileY使用byte");
          }


          if (flags[2] == 1)
          {
            System.out.println("frameTileResIndex使用short");
          } else
          {
            System.out.println("frameTileResIndex使用byte");
          }
        }
        //加载每帧中各切割块的坐标和切割索引
        frameTileX = new short[frameIndexCount][];
        frameTileY = new short[frameIndexCount][];
        frameTileResIndex = new short[frameIndexCount][];

        for (int ii = 0; ii < frameIndexCount; ii++)
        {
          short tileCount;
          // A frame with no tiles keeps a null entry, which getBounds and drawFrame check before
          // looping.
          if ((tileCount = dis.readShort()) > 0)
          {
            frameTileX[ii] = new short[tileCount];
            frameTileY[ii] = new short[tileCount];
            frameTileResIndex[ii] = new short[tileCount];

            for (int i = 0; i < tileCount; i++)
            {
              if (flags[0] == 1)
              {
                frameTileX[ii][i] = dis.readShort();
              } else
              {
                // Tile offsets are read as signed bytes (-128..127) because they can lie left of
                // or above the origin, while cut indices below are unsigned.
                frameTileX[ii][i] = (short) dis.readByte();
              }


              if (flags[1] == 1)
              {
                frameTileY[ii][i] = dis.readShort();
              } else
              {
                frameTileY[ii][i] = (short) dis.readByte();
              }


              if (flags[2] == 1)
              {
                frameTileResIndex[ii][i] = dis.readShort();
              } else
              {
                frameTileResIndex[ii][i] = (short) (dis.readByte() & 0x00FF);
              }
            }
          }
        }
      }

      short blockIndexCount;
      if ((blockIndexCount = dis.readShort()) > 0)
      {
        blockX = new short[blockIndexCount][];
        blockY = new short[blockIndexCount][];
        blockWidth = new short[blockIndexCount][];
        blockHeight = new short[blockIndexCount][];
        blockFlags = new byte[blockIndexCount][];
        byte[] flags = new byte[4];
        dis.read(flags);

        if (debugLog)
        {
          if (flags[0] == 1)
          {
            System.out.println("blockX使用short");
          } else
          {
            System.out.println("blockX使用byte");
          }


          if (flags[1] == 1)
          {
            System.out.println("blockY使用short");
          } else
          {
            System.out.println("blockY使用byte");
          }


          if (flags[2] == 1)
          {
            System.out.println("blockWidth使用short");
          } else
          {
            System.out.println("blockWidth使用byte");
          }


          if (flags[3] == 1)
          {
            System.out.println("blockHeight使用short");
          } else
          {
            System.out.println("blockHeight使用byte");
          }
        }


        // Block x and y are signed, like tile offsets, while block width and height are unsigned.
        for (int ii = 0; ii < blockX.length; ii++)
        {

          short blockCount;
          if ((blockCount = dis.readShort()) > 0)
          {
            blockX[ii] = new short[blockCount];
            blockY[ii] = new short[blockCount];
            blockWidth[ii] = new short[blockCount];
            blockHeight[ii] = new short[blockCount];
            blockFlags[ii] = new byte[blockCount];

            for (int i = 0; i < blockCount; i++)
            {

              if (flags[0] == 1)
              {
                blockX[ii][i] = dis.readShort();
              } else
              {
                blockX[ii][i] = (short) dis.readByte();
              }


              if (flags[1] == 1)
              {
                blockY[ii][i] = dis.readShort();
              } else
              {
                blockY[ii][i] = (short) dis.readByte();
              }


              if (flags[2] == 1)
              {
                blockWidth[ii][i] = dis.readShort();
              } else
              {
                blockWidth[ii][i] = (short) (dis.readByte() & 0x00FF);
              }


              if (flags[3] == 1)
              {
                blockHeight[ii][i] = dis.readShort();
              } else
              {
                blockHeight[ii][i] = (short) (dis.readByte() & 0x00FF);
              }

              blockFlags[ii][i] = dis.readByte();
            }
          }

        }
      }


      short filmCount;
      if ((filmCount = dis.readShort()) > 0)
      {
        films = new short[filmCount][];
        // A single width flag covers every film's frame indices.
        byte filmType = dis.readByte();

        if (debugLog)
        {
          if (filmType == 1)
          {
            System.out.println("films使用short");
          } else
          {
            System.out.println("films使用byte");
          }
        }

        for (int ii = 0; ii < filmCount; ii++)
        {
          short frameCount;
          if ((frameCount = dis.readShort()) > 0)
          {
            films[ii] = new short[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
              if (filmType == 1)
              {
                films[ii][i] = dis.readShort();
              } else
              {
                films[ii][i] = (short) (dis.readByte() & 0x00FF);
              }
            }
          }
        }
      }

      // Reaching this point means every section was read.
      return true;
    } catch (IOException e)
    {
      // A read error such as truncated data returns false and may leave some sections already
      // replaced.
      e.printStackTrace();
    }
    return false;
  }


  /**
   * 画定帧的每个图片
   * @param g 画布
   * @param film 片段集合索引
   * @param f 片段所在帧集合的索引
   * @param x 画到屏幕的坐标x
   * @param y 画到屏幕的坐标y
   * @param mirror 画图是否水平镜像
   */
  public final void drawFrame(Graphics g, int film, int f, int x, int y, boolean mirror)
  {
    // These are declared outside the try so the catch block can report the tile that failed.
    int screenX = 0, screenY = 0;
    short picIndex = 0;
    String picName = "";
    if (films == null || frameTileX == null)
    {
      if (Config.debug)
      {
        System.out.println("films=" + films);
        System.out.println("frameTileX=" + frameTileX);
      }
      return;
    }

    // Out-of-range film or frame indices draw nothing. Negative indices are not checked.
    if (film >= films.length || films[film] == null)
    {
      return;
    }

    if (f >= films[film].length || films[film] == null)
    {
      return;
    }

    //当前动画当前帧对应的片段索引
    short tileIndex = films[film][f];

    try
    {
      // Draws each tile of the chosen frame at its offset from x,y.
      for (int i = 0; (frameTileX[tileIndex] != null && i < frameTileX[tileIndex].length); i++)
      {
        // A mirrored tile's offset is reflected about x, and its anchor switches to RIGHT.
        // Example: offset 10, width 20, x=100 normally covers 110..130; mirrored, its right edge
        // sits at 90, so it covers 70..90.
        if (mirror)
        {
          screenX = (short) (-frameTileX[tileIndex][i] + x);
        } else
        {
          screenX = (short) (frameTileX[tileIndex][i] + x);
        }


        screenY = (short) (frameTileY[tileIndex][i] + y);
        picIndex = frameTileResIndex[tileIndex][i];
        picName = resNames[resPicIndex[picIndex]];

        // Must match the path createImages took: either pre-cut images, or the source images
        // clipped here.
        if (Config.cutSpLibImg)
        {
          if (processedImages != null)
          {
            if (mirror)
            {
              g.drawImage(processedImages[picIndex], screenX, screenY, Graphics.RIGHT | Graphics.TOP);
            } else
            {
              g.drawImage(processedImages[picIndex], screenX, screenY, Graphics.LEFT | Graphics.TOP);
            }
          } else
          {
            if (Config.debug)
            {
              System.out.println("resImage=null");
            }
          }
        } else
        {
          if (resImages != null)
          {
            if (mirror)
            {
              // The cut is clipped from the source at draw time, and the mirror bit is toggled in
              // its transform.
              g.drawRegion(resImages[resPicIndex[picIndex]],
                  resX[picIndex], resY[picIndex], resWidth[picIndex], resHeight[picIndex],
                  resFlags[picIndex] ^ 2,
                  screenX, screenY, Graphics.RIGHT | Graphics.TOP);
            } else
            {
              g.drawRegion(resImages[resPicIndex[picIndex]],
                  resX[picIndex], resY[picIndex], resWidth[picIndex], resHeight[picIndex],
                  resFlags[picIndex],
                  screenX, screenY, Graphics.LEFT | Graphics.TOP);
            }
          } else
          {
            if (Config.debug)
            {
              System.out.println("picImage=null");
            }
          }
        }
      }

    } catch (Exception e)
    {
      // Any failure inside the loop is logged with the frame, the image name and the cut
      // rectangle, and the rest of the frame is skipped.
      System.out.println(f + "帧错误");
      System.out.println(f + "帧切割错误图片名=" + picName);
      System.out.println(f + "帧错误切割范围x=" + resX[picIndex] + ",y=" + resY[picIndex] + ",w=" + resWidth[picIndex] + ",h=" + resHeight[picIndex]);
      return;
    }
  }

  /**
   * 得到指定动画的指定帧的所有有效区块
   * @param film 片段集合索引
   * @param f 片段所在帧集合的索引
   * @param x 画到屏幕的坐标x
   * @param y 画到屏幕的坐标y
   * @param blockType 当前帧中区块的类型, 0表示全部类型,否则只取该种类型的区块
   * @return 生成的数组.根据设置的区块类型返回不同的数组, 每4个元素表示一个有效的区块
   */
  public final short[] getFrameBlocks(int film, int f, int x, int y, int blockType)
  {
    // Same as the full version, without mirroring.
    return getFrameBlocks(film, f, x, y, blockType, false);
  }

  /**
   * 得到指定动画的指定帧的所有有效区块
   * @param film 片段集合索引
   * @param f 片段所在帧集合的索引
   * @param x 画到屏幕的坐标x
   * @param y 画到屏幕的坐标y
   * @param blockType 当前帧中区块的类型, 0表示全部类型,否则只取该种类型的区块
   * @param mirror 是否水平镜像
   * @return 生成的数组.根据设置的区块类型返回不同的数组, 每4个元素表示一个有效的区块
   */
  public final short[] getFrameBlocks(int film, int f, int x, int y, int blockType, boolean mirror)
  {
    // Returns null, not an empty array, when the indices are out of range or no block matches.
    short[] blocks = null;
    if (films == null || film >= films.length || films[film] == null || f >= films[film].length)
    {
      return blocks;
    }
    // The frame index that films yields is used directly as the block index.
    short blockIndex = films[film][f];
    if (blockX == null || blockIndex >= blockX.length || blockX[blockIndex] == null)
    {
      return blocks;
    }
    for (int m = 0; m < blockX[blockIndex].length; m++)
    {
      boolean isOn = false;
      // A blockType of 0 accepts every block; any other value keeps only blocks whose type byte
      // equals it.
      if (blockType == 0)
      {
        isOn = true;
      } else
      {
        if (blockType == blockFlags[blockIndex][m])
        {
          isOn = true;
        }
      }

      if (isOn)
      {
        // The result grows by four slots per match and is copied each time; each group of four is
        // x, y, width, height.
        if (blocks == null)
        {
          blocks = new short[4];
        } else
        {
          short[] bak = new short[blocks.length + 4];
          System.arraycopy(blocks, 0, bak, 0, blocks.length);
          blocks = bak;
        }
        //水平镜像时x取反

        if (mirror)
        {
          // A mirrored block is reflected about x by its far edge. Example: x=10, width 20, origin
          // 100 gives 100-30=70, so it covers 70..90, the mirror of 110..130.
          blocks[blocks.length - 4] = (short) (-(blockX[blockIndex][m] + blockWidth[blockIndex][m]) + x);
        } else
        {
          blocks[blocks.length - 4] = (short) (blockX[blockIndex][m] + x);
        }

        blocks[blocks.length - 3] = (short) (blockY[blockIndex][m] + y);
        blocks[blocks.length - 2] = blockWidth[blockIndex][m];
        blocks[blocks.length - 1] = blockHeight[blockIndex][m];
      }
    }
    return blocks;
  }

  /**
   * Same filtering and mirroring as getFrameBlocks, but takes the block index directly instead of
   * looking it up through a film.
   */
  public final short[] getBlocks(int blockIndex, int x, int y, int blockType, boolean mirror)
  {
    short[] blocks = null;
    if (blockX == null || blockIndex >= blockX.length || blockX[blockIndex] == null)
    {
      return blocks;
    }
    for (int m = 0; m < blockX[blockIndex].length; m++)
    {
      boolean isOn = false;
      if (blockType == 0)
      {
        isOn = true;
      } else
      {
        if (blockType == blockFlags[blockIndex][m])
        {
          isOn = true;
        }
      }

      if (isOn)
      {
        if (blocks == null)
        {
          blocks = new short[4];
        } else
        {
          short[] bak = new short[blocks.length + 4];
          System.arraycopy(blocks, 0, bak, 0, blocks.length);
          blocks = bak;
        }
        //水平镜像时x取反

        if (mirror)
        {
          blocks[blocks.length - 4] = (short) (-(blockX[blockIndex][m] + blockWidth[blockIndex][m]) + x);
        } else
        {
          blocks[blocks.length - 4] = (short) (blockX[blockIndex][m] + x);
        }

        blocks[blocks.length - 3] = (short) (blockY[blockIndex][m] + y);
        blocks[blocks.length - 2] = blockWidth[blockIndex][m];
        blocks[blocks.length - 1] = blockHeight[blockIndex][m];
      }
    }
    return blocks;
  }

  /**
   * 返回指定片段集合的帧数
   */
  public final int getFrameTileCount(int film)
  {
    // Returns the number of frames in the film. An index past the end or a missing film gives 0.
    if (films == null || film >= films.length)
    {
      return 0;
    }
    return films[film] != null ? films[film].length : 0;
  }

  /**
   * 返回片段集合的数量
   */
  public final int getFilmCount()
  {
    return films != null ? films.length : 0;
  }
}
