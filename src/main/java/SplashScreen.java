import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {
	private Image splashImage;
	private int frameDelay;
	private long totalTime;
	private long elapsedTime;
	public static MIDlet midlet;
	
	private int[] schedule;
	private int bufferLength;
	private int rc4I;
	private int rc4J;
	private byte[] blockBuffer;
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	private long byteCount;

	public static int[] keyTable = new int[20];
	private byte version = 2;
	private final byte[] sBox;
	
	public SplashScreen() {
		sBox = new byte[256];
	}
	
	public final void startThread() {
		new Thread(this).start();
	}
	
	// [0] image resource name, [1] second key half, [2] first key half
	private static String[] decodedStrings;
    static {
        int index = 0;
        
        keyTable[index++] = 2006049283;
        keyTable[index++] = -1090759117;
        keyTable[index++] = 1820209920;
        keyTable[index++] = -1844059760;
        keyTable[index++] = -805164028;
        keyTable[index++] = 15109766;
        keyTable[index++] = -1613757908;
        keyTable[index++] = 1845982518;
        keyTable[index++] = 924643331;
        keyTable[index++] = 836094063;
        keyTable[index++] = 918842494;
        keyTable[index++] = 1332964710;
        keyTable[index++] = 1345056840;
        keyTable[index++] = 46564467;
        keyTable[index++] = 855697038;
        keyTable[index++] = -1844059760;
        keyTable[index++] = 298175426;
        keyTable[index++] = -109012110;
        keyTable[index++] = 1332964710;
        keyTable[index++] = 1077007816;
        String imagePath = "";
        
        char[] charArr = imagePath.toCharArray();
        for (int i = 0; i < charArr.length; i++) {
            int y = i % 5;

            int k = 80;

            switch(y) {
                case 0:
                    k = 48;
                break;

                case 1:
                    k = 105;
                break;

                case 2:
                    k = 50;
                break;

                case 3:
                    k = 80;
                break;

                case 4:
                    k = 53;
                break;
            }
            char l = (char) (charArr[i] ^ k);
            charArr[i] = l;
        }
        imagePath = new String(charArr);
        System.out.println("" + "good");
        String keySecondHalf = "";
        
         charArr = keySecondHalf.toCharArray();
        for (int i = 0; i < charArr.length; i++) {
            int y = i % 5;

            int k = 80;

            switch(y) {
                case 0:
                    k = 48;
                break;

                case 1:
                    k = 105;
                break;

                case 2:
                    k = 50;
                break;

                case 3:
                    k = 80;
                break;

                case 4:
                    k = 53;
                break;
            }

            char l = (char)(charArr[i] ^ k);
            charArr[i] = l;
        }
          keySecondHalf = new String(charArr);
          System.out.println("" + "good");
        String keyFirstHalf = "";
        
       charArr = keyFirstHalf.toCharArray();
        for (int i = 0; i < charArr.length; i++) {
            int y = i % 5;

            int k = 80;

            switch(y) {
                case 0:
                    k = 48;
                break;

                case 1:
                    k = 105;
                break;

                case 2:
                    k = 50;
                break;

                case 3:
                    k = 80;
                break;

                case 4:
                    k = 53;
                break;
            }
            char l = (char)(charArr[i] ^ k);
            charArr[i] = l;
        }
         keyFirstHalf = new String(charArr);
          System.out.println("" + "good");


        decodedStrings = new String[]{imagePath,keySecondHalf,keyFirstHalf};
    }
    
	public static Displayable currentNonCanvas()
	{
		return Display.getDisplay(midlet).getCurrent() == null
		? null
		: (Display.getDisplay(midlet).getCurrent() instanceof SplashScreen ?
				null  :  Display.getDisplay(midlet).getCurrent());
	}
	
	public SplashScreen(MIDlet app) {
		sBox = new byte[256];
		frameDelay = 50;
		totalTime = 2000L;
		elapsedTime = 0L;
		midlet = app;
		loadImage();
		setFullScreenMode(true);
		Display.getDisplay(app).setCurrent(this);
	}
	
	public final void run() {
	      while(elapsedTime <= totalTime) {
	    	  if(isShown()){
		         long currentTimeMillis = System.currentTimeMillis();
		         decodeKey(); 
		         repaint();
		         serviceRepaints();
		         int looptime = (int)(System.currentTimeMillis() - currentTimeMillis);
		         if(looptime < frameDelay) {
		            try {
		            	Thread.sleep(frameDelay - looptime);
		            } catch (Exception e) {}
		            elapsedTime += frameDelay - looptime;
		         } else {
		            elapsedTime += frameDelay;
		         } 
	    	  }
	      }
	    
	      release();
	      try {
	    	  startGame();
	      } catch (Exception ex) {}
	   }
	
	private final void release() {
		
	}
	
	private final void loadImage() {
		try {
		      InputStream inputStream = xorDecode("").getClass().getResourceAsStream(
		    		  xorDecode(decodedStrings[0]));
		      byte[] temp = readDecrypted(inputStream);
		      splashImage = Image.createImage(temp, 0, temp.length);
		} catch (Exception e) {
			e.printStackTrace();
			midlet.notifyDestroyed();
		} 
	}
	
	public final byte[] readDecrypted(InputStream inputStream) {
		byte[] temp = new byte[1024];
		int bytesRead = -1;
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	      while ((bytesRead = inputStream.read(temp)) > 0) {
	         out.write(temp, 0, bytesRead);
	      }
	      byte[] key = new byte[0x010];
	      System.arraycopy(xorDecode(decodedStrings[2]).getBytes(), 0, key, 0x0, 0x08);
	      System.arraycopy(xorDecode(decodedStrings[1]).getBytes(), 0, key, 0x8, 0x08);
	      return decryptPayload(key,out.toByteArray());
		}catch(Exception e){
			return null;
		}
		
	}
	
	private int keyIndex = 0;
	// Decodes one table entry per frame
	private final void decodeKey(){
		if (keyIndex < 20){
			char fromTable = (char) keyTable[keyIndex];
			keyTable[keyIndex] = xorDecode(fromTable + "").charAt(0);
		}
		keyIndex++;
	}
	
	public final void startGame() throws Exception {
		((GameMIDlet) midlet)._a_a();
		((GameMIDlet) midlet)._b_b();
	}
	
	protected final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(16777215);
		if (splashImage != null) {
			graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | 
			Graphics.HCENTER);
		}
	}

	// RC4 key schedule
	private final void initKey(byte key[])
    {
        for(int i = 0; i < 256; i++)
            sBox[i] = (byte)i;

        int j = 0;
        for(int k = 0; k < 256; k++)
        {
            j = j + sBox[k] + key[k % key.length] & 0xff;
            byte tmp = sBox[k];
            sBox[k] = sBox[j];
            sBox[j] = tmp;
        }

        rc4I = 0;
        rc4J = 0;
    }

    private final void transformInPlace(byte data[], int i, int j)
    {
        rc4Transform(data, i, data, i, j);
    }

    private final void rc4Transform(byte src[], int i, byte dst[], int j, int k)
    {
        byte x = (byte)rc4I;
        byte y = (byte)rc4J;
        for(int l = 0; l < k; l++)
        {
            x += 1;
            y += sBox[x & 0xff];
            byte tmp = sBox[x & 0xff];
            sBox[x & 0xff] = sBox[y & 0xff];
            sBox[y & 0xff] = tmp;
            dst[j + l] = (byte)(src[i + l] ^ sBox[(sBox[x & 0xff] + sBox[y & 0xff]) & 0xff]);
        }

        rc4I = x & 0xff;
        rc4J = y & 0xff;
    }

    private final void resetHash()
    {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0;
        byteCount = 0L;
        bufferLength = 0;
        hashE = 0xc3d2e1f0;
        blockBuffer = new byte[64];
        schedule = new int[80];
    }

    private final void hashUpdate(byte data[], int i, int j)
    {
        if(bufferLength > 0)
        {
            int k = 64 - bufferLength;
            if(j >= k)
            {
                System.arraycopy(data, i, blockBuffer, bufferLength, k);
                processBlock(blockBuffer, 0);
                bufferLength = 0;
                i += k;
                j -= k;
            }
        }
        for(; j >= 64; j -= 64)
        {
            processBlock(data, i);
            i += 64;
        }

        System.arraycopy(data, i, blockBuffer, bufferLength, j);
        bufferLength += j;
    }

    private final byte[] getDigest()
    {
        byte digest[] = new byte[20];
        writeDigest(digest, 0);
        return digest;
    }

    private final void writeDigest(byte out[], int i)
    {
        byte block[] = blockBuffer;
        if(block != null)
        {
            int j = bufferLength;
            long l = byteCount + (j << 3);
            block[j++] = -128;
            if(j > 56)
            {
                for(; j < 64; j++)
                    block[j] = 0;

                processBlock(block, 0);
                j = 0;
            }
            for(; j < 56; j++)
                block[j] = 0;

            writeInt(block, 56, (int)(l >> 32));
            writeInt(block, 60, (int)l);
            processBlock(block, 0);
            blockBuffer = null;
            schedule = null;
        }
        writeInt(out, i, hashA);
        writeInt(out, i + 4, hashB);
        writeInt(out, i + 8, hashC);
        writeInt(out, i + 12, hashD);
        writeInt(out, i + 16, hashE);
    }

    // SHA-1 compression of one 64-byte block
    private final void processBlock(byte block[], int i)
    {
        int w[] = schedule;
        for(int j = 0; j < 16; j++)
        {
            w[j] = (block[i] << 24) | ((block[i + 1] & 0xff) << 16) | ((block[i + 2] & 0xff) << 8) | (block[i + 3] & 0xff);
            i += 4;
        }

        for(int k = 16; k < 80; k++)
        {
            int l = w[k - 3] ^ w[k - 8] ^ w[k - 14] ^ w[k - 16];
            w[k] = l << 1 | l >>> 31;
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int t;
        for(t = 0; t < 20; t++)
        {
            int rotated = a << 5 | a >>> 27;
            int f = (b & c) | ((b ^ 0xffffffff) & d);
            int sum = e + w[t] + f + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotated + sum;
        }

        for(; t < 40; t++)
        {
            int rotated = a << 5 | a >>> 27;
            int f = b ^ c ^ d;
            int sum = e + w[t] + f + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotated + sum;
        }

        for(; t < 60; t++)
        {
            int rotated = a << 5 | a >>> 27;
            int f = (b & c) | (b & d) | c & d;
            int sum = e + w[t] + f + 0x8f1bbcdc;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotated + sum;
        }

        for(; t < 80; t++)
        {
            int rotated = a << 5 | a >>> 27;
            int f = b ^ c ^ d;
            int sum = e + w[t] + f + 0xca62c1d6;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotated + sum;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512L;
    }

    private static void writeInt(byte buf[], int i, int j)
    {
        buf[i] = (byte)(j >>> 24);
        buf[i + 1] = (byte)(j >>> 16);
        buf[i + 2] = (byte)(j >>> 8);
        buf[i + 3] = (byte)j;
    }
    
    // RC4-decrypts the payload and checks its trailing SHA-1 tag
    private final byte[] decryptPayload(byte[] kh, byte[] payLoad)
    {
        int payLoadLen = payLoad.length;
        if(payLoadLen < 36 || payLoad[0] != version)
            throw new IllegalArgumentException();
        resetHash();
        hashUpdate(payLoad, 1, 7);
        hashUpdate(kh, 0, kh.length);

        byte[] bk = getDigest();
        initKey(bk);
        byte[] paddedPlain = new byte[payLoadLen - 8];
        rc4Transform(payLoad, 8, paddedPlain, 0, payLoadLen - 8);
        resetHash();
        hashUpdate(payLoad, 0, 8);
        hashUpdate(paddedPlain, 0, payLoadLen - 28);
        bk = getDigest();
        for(int i = 0; i < 20; i++)
            if(bk[i] != paddedPlain[payLoadLen - 28 + i])
                throw new IllegalArgumentException();

        int t1 = readInt(paddedPlain, 0);
        int t2 = readInt(paddedPlain, 4);
        byte[] plain = new byte[t1];
        if(t2 != -1)
            throw new IllegalArgumentException();
        System.arraycopy(paddedPlain, 8, plain, 0, payLoadLen - 36);
        return plain;
    }

    private static int readInt(byte[] buf, int pos)
    {
        return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
    }
    
    public static String xorDecode(String enc) {
        char[] tmp = new char[enc.length()];
        enc.getChars(0, enc.length(), tmp, 0);
        char keyByte = 0;
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = (char) ((tmp[i] - 1) ^ keyByte++);
        }
        return new String(tmp);
    }
}
