package com.mojang.minecraft.render;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class Tessellator {

	public Tessellator() {
		this.floatBuffer = BufferUtils.createFloatBuffer(524288);
		this.floats = new float[524288];
		this.numFloats = 0;
		this.numPoints = 0;
		this.hasColor = false;
		this.hasTexture = false;
		this.floatsPerPoint = 3;
		this.componentColor = false;
	}

	public void draw() {
		if(this.numPoints > 0) {
			this.floatBuffer.clear();
			this.floatBuffer.put(this.floats, 0, this.numFloats);
			this.floatBuffer.flip();
			int stride = this.floatsPerPoint << 2;
			int offset = 0;
			this.floatBuffer.position(offset);
			GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			GL11.glVertexPointer(3, stride, this.floatBuffer);
			offset += 3;
			if(this.hasTexture) {
				this.floatBuffer.position(offset);
				GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				GL11.glTexCoordPointer(2, stride, this.floatBuffer);
				offset += 2;
			}

			if(this.hasColor) {
				this.floatBuffer.position(offset);
				GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
				GL11.glColorPointer(4, stride, this.floatBuffer);
				offset += 4;
			}

			GL11.glDrawArrays(GL11.GL_QUADS, 0, this.numPoints);
			GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			if(this.hasTexture) {
				GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			}

			if(this.hasColor) {
				GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
			}
		}

		this.resetBuffer();
	}

	public void resetBuffer() {
		this.floatBuffer.clear();
		this.numPoints = 0;
		this.numFloats = 0;
	}

	public void reset() {
		this.resetBuffer();
		this.floatsPerPoint = 3;
		this.componentColor = false;
		this.hasTexture = false;
		this.hasColor = false;
	}

	public void setColor(float red, float green, float blue) {
		this.setColor(1.0F, red, green, blue);
	}
	
	public void setColor(float alpha, float red, float green, float blue) {
	    if(componentColor)
	        return;
	    if(!hasColor)
	        floatsPerPoint += 4;
	    hasColor = true;
	    this.alpha = alpha;
	    this.red = red;
	    this.green = green;
	    this.blue = blue;
	}

	public void addBox(float x, float y, float width, float height, float u, float v, float textureWidth, float textureHeight) {
	       addPoint(x, y + height, 0.0F, u, v + textureHeight);
	       addPoint(x + width, y + height, 0.0F, u + textureWidth, v + textureHeight);
	       addPoint(x + width, y, 0.0F, u + textureWidth, v);
	       addPoint(x, y, 0.0F, u, v);
	}
	
	 public void addPoint(float x, float y, float z, float u, float v) {
	        if(!hasTexture)
	            floatsPerPoint += 2;
	        hasTexture = true;
	        textureX = u;
	        textureY = v;
	        addPoint(x, y, z);
	 }

	public void addPoint(float x, float y, float z) {
		this.floats[this.numFloats++] = x;
		this.floats[this.numFloats++] = y;
		this.floats[this.numFloats++] = z;
		if(this.hasTexture) {
			this.floats[this.numFloats++] = this.textureX;
			this.floats[this.numFloats++] = this.textureY;
		}

		if(this.hasColor) {
			this.floats[this.numFloats++] = this.red;
			this.floats[this.numFloats++] = this.green;
			this.floats[this.numFloats++] = this.blue;
			this.floats[this.numFloats++] = this.alpha;
		}

		++this.numPoints;
		// Flush after a full quad once the buffer is close to full.
		if(this.numPoints % 4 == 0 && this.numFloats + (this.floatsPerPoint << 2) >= 524288) {
			this.draw();
		}
	}
	
	public void setColor(long argb) {
	    if(!componentColor) {
	        if(!hasColor)
	            floatsPerPoint += 4;
	        hasColor = true;
	        int alphaByte = (int)(argb >> 24 & 255L);
	        int redByte = (int)(argb >> 16 & 255L);
	        int greenByte = (int)(argb >> 8 & 255L);
	        int blueByte = (int)(argb & 255L);
	        alpha = alphaByte / 255F;
	        red = redByte / 255F;
	        green = greenByte / 255F;
	        blue = blueByte / 255F;
	    }
	}
	
	public void setColor(int rgb) {
        if(!componentColor) {
            if(!hasColor)
                floatsPerPoint += 4;
            hasColor = true;
            int redByte = rgb >> 16 & 255;
            int greenByte = rgb >> 8 & 255;
            int blueByte = rgb & 255;
            alpha = 1F;
            red = redByte / 255F;
            green = greenByte / 255F;
            blue = blueByte / 255F;
        }
    }
	
	public void enableComponentColor() {
        componentColor = true;
    }
	
	public void normalize(float x, float y, float z) {
		GL11.glNormal3f(x, y, z);
	}
	
	public void enableComponentColorMode() {
	     enableComponentColor();
	}

	public void setNormal(float x, float y, float z) {
		normalize(x, y, z);
	}

	public void setColorPacked(int rgb) {
		setColor(rgb);
	}

	public void addVertex(float x, float y, float z) {
			addPoint(x, y, z);
	}

	public void addTexturedVertex(float x, float y, float z, float u, float v) {
		addPoint(x, y, z, u, v);
	}

	public void setRgb(float red, float green, float blue) {
		setColor(red, green, blue);
	}

	private void clearVertices() {
		resetBuffer();
	}
	
	public void resetState() {
		reset();
	}
	
	public void flush() {
		draw();
	}
	
	public static Tessellator INSTANCE = new Tessellator();

	private FloatBuffer floatBuffer;
	private float[] floats;
	private int numFloats;
	private int numPoints;
	private float textureX;
	private float textureY;
	private float alpha;
	private float red;
	private float green;
	private float blue;
	private boolean hasColor;
	private boolean hasTexture;
	private int floatsPerPoint;
	private boolean componentColor;
}
