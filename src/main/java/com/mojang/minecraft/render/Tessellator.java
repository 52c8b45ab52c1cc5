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
			GL11.glEnableClientState('\u8074');
			GL11.glVertexPointer(3, stride, this.floatBuffer);
			offset += 3;
			if(this.hasTexture) {
				this.floatBuffer.position(offset);
				GL11.glEnableClientState('\u8078');
				GL11.glTexCoordPointer(2, stride, this.floatBuffer);
				offset += 2;
			}

			if(this.hasColor) {
				this.floatBuffer.position(offset);
				GL11.glEnableClientState('\u8076');
				GL11.glColorPointer(4, stride, this.floatBuffer);
				offset += 4;
			}

			GL11.glDrawArrays('\u0007', 0, this.numPoints);
			GL11.glDisableClientState('\u8074');
			if(this.hasTexture) {
				GL11.glDisableClientState('\u8078');
			}

			if(this.hasColor) {
				GL11.glDisableClientState('\u8076');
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
	
	public void setColor(float f, float f1, float f2, float f3) {
	    if(componentColor)
	        return;
	    if(!hasColor)
	        floatsPerPoint += 4;
	    hasColor = true;
	    alpha = f;
	    red = f1;
	    green = f2;
	    blue = f3;
	}

	public void addBox(float f, float f1, float f2, float f3, float f4, float f5, float f6, float f7) {
	       addPoint(f, f1 + f3, 0.0F, f4, f5 + f7);
	       addPoint(f + f2, f1 + f3, 0.0F, f4 + f6, f5 + f7);
	       addPoint(f + f2, f1, 0.0F, f4 + f6, f5);
	       addPoint(f, f1, 0.0F, f4, f5);
	}
	
	 public void addPoint(float f, float f1, float f2, float f3, float f4) {
	        if(!hasTexture)
	            floatsPerPoint += 2;
	        hasTexture = true;
	        textureX = f3;
	        textureY = f4;
	        addPoint(f, f1, f2);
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
	
	public void setColor(long i) {
	    if(!componentColor) {
	        if(!hasColor)
	            floatsPerPoint += 4;
	        hasColor = true;
	        int j = (int)(i >> 24 & 255L);
	        int k = (int)(i >> 16 & 255L);
	        int l = (int)(i >> 8 & 255L);
	        int i1 = (int)(i & 255L);
	        alpha = (float)j / 255F;
	        red = (float)k / 255F;
	        green = (float)l / 255F;
	        blue = (float)i1 / 255F;
	    }
	}
	
	public void setColor(int i) {
        if(!componentColor) {
            if(!hasColor)
                floatsPerPoint += 4;
            hasColor = true;
            int j = i >> 16 & 255;
            int k = i >> 8 & 255;
            int l = i & 255;
            alpha = 1F;
            red = (float)j / 255F;
            green = (float)k / 255F;
            blue = (float)l / 255F;
        }
    }
	
	public void enableComponentColor() {
        componentColor = true;
    }
	
	public void normalize(float f, float f1, float f2) {
		GL11.glNormal3f(f, f1, f2);
	}
	
	public void enableComponentColorMode() {
	     enableComponentColor();
	}

	public void setNormal(float f, float f1, float f2) {
		normalize(f, f1, f2);
	}

	public void setColorPacked(int i) {
		setColor(i);
	}

	public void addVertex(float f, float f1, float f2) {
			addPoint(f, f1, f2);
	}

	public void addTexturedVertex(float f, float f1, float f2, float f3, float f4) {
		addPoint(f, f1, f2, f3, f4);
	}

	public void setRgb(float f, float f1, float f2) {
		setColor(f, f1, f2);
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
