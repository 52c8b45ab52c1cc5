/*
 * Turns classpath images and in-memory images into OpenGL textures, caching the texture ids of
 * loaded files by name. Both loadTexture and createTexture go through uploadTexture. It converts
 * ARGB pixels to RGBA bytes, mixing them for anaglyph mode when that is on, and uploads them
 * through a reused direct buffer. A name starting with "##" marks a horizontal frame strip, which
 * is restacked first. Loading terrain.png sets Wom.customTexture, and that flag makes the sprites
 * list report zero size.
 */
package com.mojang.minecraft.render;

import com.mojang.minecraft.GameSettings;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import com.mojang.minecraft.render.texture.TextureSprite;

import mcdz.Wom;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class TextureManager {

	public TextureManager(GameSettings gameSettings) {
		this.textureIds = new HashMap();
		this.textureImages = new HashMap();
		this.idBuffer = BufferUtils.createIntBuffer(1);
		// Sized for one 256×256 RGBA image, which is 262144 bytes. Any other image size causes a
		// reallocation in uploadTexture.
		this.pixelBuffer = BufferUtils.createByteBuffer(256 * 256 * 4);
		this.sprites = new CondArrayList();
		this.settings = gameSettings;
	}

	public int loadTexture(String textureName) {
		// A repeated name returns the cached id without any GL calls.
		Integer cachedId = (Integer)this.textureIds.get(textureName);
		if(cachedId != null) {
			return cachedId.intValue();
		} else {
			try {
				idBuffer.clear();
				// The id is generated before the image is read, and it is cached only if the load
				// succeeds.
				GL11.glGenTextures(idBuffer);
				int textureId = this.idBuffer.get(0);
				BufferedImage image;
				// The "##" prefix is stripped before the resource lookup.
				if(textureName.startsWith("##")) {
					InputStream stripStream = TextureManager.class.getResourceAsStream(textureName.substring(2));
					image = ImageIO.read(stripStream);
					stripStream.close();
					this.uploadTexture(toAnimationStrip(image), textureId);
				} else {
					InputStream imageStream = TextureManager.class.getResourceAsStream(textureName);
					image = ImageIO.read(imageStream);
					imageStream.close();
					this.uploadTexture(image, textureId);
				}
				// A terrain atlas that is not 256 pixels wide counts as a custom texture.
				if(textureName.endsWith("terrain.png")) {
					// For example, a 512-wide atlas sets the flag to true. The flag is set only
					// when the texture is freshly loaded, not when it is served from the cache.
					Wom.customTexture = image.getWidth() != 256;
				}

				this.textureIds.put(textureName, Integer.valueOf(textureId));
				return textureId;
			}catch(IOException e) {
				// The IOException is replaced by one without a cause, so the failing resource is
				// not named.
				throw new RuntimeException("!!");
			}
		}
	}

	// Stacks the 16-pixel-wide frames of a horizontal strip vertically.
	public static BufferedImage toAnimationStrip(BufferedImage bufferedImage) {
		// A 64×16 input gives 4 frames and a 16×64 result. Frame f is drawn shifted left by f*16
		// and down by f*height, so only its own column lands on the 16-pixel canvas. Leftover
		// width past a multiple of 16 is dropped. An input narrower than 16 gives a height of 0,
		// which BufferedImage rejects.
		int frameCount = bufferedImage.getWidth() / 16;
		int frameWidth = 16;
		int frameHeight = bufferedImage.getHeight();
		int stripHeight = frameHeight * frameCount;
		BufferedImage strip = new BufferedImage(frameWidth, stripHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = strip.getGraphics();
		for(int frame = 0; frame < frameCount; frame++) {
			graphics.drawImage(bufferedImage, -(frame << 4), frame * frameHeight, null);}
		graphics.dispose();
		return strip;
	}

	public int createTexture(BufferedImage bufferedImage) {
		this.idBuffer.clear();
		GL11.glGenTextures(this.idBuffer);
		int textureId = this.idBuffer.get(0);
		this.uploadTexture(bufferedImage, textureId);
		// Only images made here are kept by id; images loaded by loadTexture are not.
		this.textureImages.put(new Integer(textureId), bufferedImage);
		return textureId;
	}

	public void uploadTexture(BufferedImage bufferedImage, int textureId) {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		int pixelCount = width * height;
		int[] pixels = new int[pixelCount];
		byte[] rgba = new byte[pixelCount << 2];
		
		// getRGB yields packed ARGB, so 0x80FF0000 gives alpha 128 and red 255.
		bufferedImage.getRGB(0, 0, width, height, pixels, 0, width);
		for(int index = 0; index < pixels.length; index++) {
			int alpha = pixels[index] >> 24 & 255;
			int red = pixels[index] >> 16 & 255;
			int green = pixels[index] >> 8 & 255;
			int blue = pixels[index] & 255;
			// Mix the colour channels when anaglyph mode is on.
			if(this.settings.anaglyph) {
				// Each channel's weights sum to 100 at most, so results stay within 0–255. Pure
				// red (255,0,0) becomes (76,76,76).
				int mixedRed = (red * 30 + green * 59 + blue * 11) / 100;
				int mixedGreen = (red * 30 + green * 70) / 100;
				int mixedBlue = (red * 30 + blue * 70) / 100;
				red = mixedRed;
				green = mixedGreen;
				blue = mixedBlue;
			}

			// Each pixel takes 4 bytes, starting at index*4.
			int offset = index << 2;
			rgba[offset] = (byte)red;
			rgba[offset + 1] = (byte)green;
			rgba[offset + 2] = (byte)blue;
			rgba[offset + 3] = (byte)alpha;
		}

		// A buffer of the same size is reused. A different size allocates a new buffer on every
		// upload.
		if(this.pixelBuffer.capacity() != rgba.length) {
			this.pixelBuffer = BufferUtils.createByteBuffer(rgba.length);
		}else {
			this.pixelBuffer.clear();
		}
		this.pixelBuffer.put(rgba);
		// Rewinds to the start so GL reads all of rgba.
		this.pixelBuffer.position(0).limit(rgba.length);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.pixelBuffer);
	}

	public void addSprite(TextureSprite textureSprite) {
		this.sprites.add(textureSprite);
		// Each sprite is updated once as soon as it is added.
		textureSprite.update();
	}

	public HashMap textureIds;
	public HashMap textureImages;
	public IntBuffer idBuffer;
	public ByteBuffer pixelBuffer;
	public List sprites;
	public GameSettings settings;
	
	// Reports itself as empty while a custom texture is in use.
	public class CondArrayList extends ArrayList {

		public CondArrayList() {
		}

		public CondArrayList(Collection collection) {
			super(collection);
		}

		public CondArrayList(int capacity) {
			super(capacity);
		}

		/**
		 * Only size() is overridden, so loops that run by index up to size() see no sprites while
		 * the flag is set.
		 */
		public int size() {
			if(Wom.customTexture) {
				return 0;
			}else {
				return super.size();
			}
		}

	}
}
