package com.mojang.minecraft.gui;

import com.mojang.minecraft.Minecraft;
import com.mojang.minecraft.gamemode.SurvivalGameMode;
import com.mojang.minecraft.level.tile.Tile;
import com.mojang.minecraft.player.Inventory;
import com.mojang.minecraft.render.Tessellator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import mcdz.Alert;
import mcdz.MainPlayer;
import mcdz.Wom;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class InGameHud extends Gui {
	public List messages = new ArrayList();
	private Random random = new Random();

	public class ChatEntry {
		public String chatLine;
		public long chatTime;

		public ChatEntry(String line) {
			this.chatLine = line;
			this.chatTime = new Date().getTime();
			String logline = InGameHud.datetime.format(this.chatTime) + " " + FontRenderer.strip(line).replaceAll("[\u0000-\u000F]+", ""); // Chat log line with timestamp, cleaned of control chars
			try {
				File log = new File("chat-"+InGameHud.date.format(this.chatTime)+".log"); // One log file per day, named yyyy-MM-dd
				FileWriter fwrite = new FileWriter(log, true);
				try {
					fwrite.write(logline + eol);
				} finally {
					fwrite.close();
				}
			} catch (IOException e) {
				System.out.println("Cannot log to chatlog: " + e);
			}
			System.out.println(logline);
		}
	}

	public InGameHud(Minecraft minecraft, int width, int height) {
		this.mc = minecraft;
		this.width = width;
		this.height = height;
		this.scaleHeight = 240;
		this.scaleWidth = (int) Math.floor((float) width / height * 240.0F);
	}

	public void render(float partialTicks, boolean hasMouse, int mouseX, int mouseY) {
		this.draw(partialTicks, hasMouse, mouseX, mouseY);
	}

	public void draw(float partialTicks, boolean hasMouse, int mouseX, int mouseY) {
		FontRenderer font = this.mc.fontRenderer;
		if (Wom.needsUpdate) {
			updateVariables();
		}

		// Check for whether the UI is disabled.. if so, just return.
		if (!uiIsOn) {
			return;
		}

		this.mc.renderer.enableGuiMode();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.mc.textureManager.loadTexture("/gui/gui.png"));
		Tessellator tessellator = Tessellator.INSTANCE;
		GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		GL11.glEnable(GL11.GL_BLEND);
		Inventory inventory = this.mc.player.inventory;
		this.zLevel = -90.0F;
		this.drawTexturedRect(this.scaleWidth / 2 - 91, this.scaleHeight - 22, 0, 0, 182, 22);
		this.drawTexturedRect(this.scaleWidth / 2 - 91 - 1 + inventory.selected * 20, this.scaleHeight - 22 - 1, 0, 22, 24, 22);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.mc.textureManager.loadTexture("/gui/icons.png"));
		this.drawTexturedRect(this.scaleWidth / 2 - 7, this.scaleHeight / 2 - 7, 0, 0, 16, 16);
		boolean blink = this.mc.player.invulnerableTime / 3 % 2 == 1;
		if (this.mc.player.invulnerableTime < 10) {
			blink = false;
		}

		int health = this.mc.player.health;
		int lastHealth = this.mc.player.lastHealth;
		this.random.setSeed(this.tickCount * 312871);
		if (this.mc.gameMode.isSurvival()) {
			for (int heart = 0; heart < 10; ++heart) {
				int blinkOffset = 0;
				if (blink) {
					blinkOffset = 1;
				}

				int heartX = this.scaleWidth / 2 - 91 + heart * 8;
				int heartY = this.scaleHeight - 32;
				if (health <= 4) {
					heartY += this.random.nextInt(2);
				}

				this.drawTexturedRect(heartX, heartY, 16 + blinkOffset * 9, 0, 9, 9);
				if (blink) {
					if (heart * 2 + 1 < lastHealth) {
						this.drawTexturedRect(heartX, heartY, 70, 0, 9, 9);
					}

					if (heart * 2 + 1 == lastHealth) {
						this.drawTexturedRect(heartX, heartY, 79, 0, 9, 9);
					}
				}

				if (heart * 2 + 1 < health) {
					this.drawTexturedRect(heartX, heartY, 52, 0, 9, 9);
				}

				if (heart * 2 + 1 == health) {
					this.drawTexturedRect(heartX, heartY, 61, 0, 9, 9);
				}
			}

			if (this.mc.player.isUnderWater()) {
				int bubbles = (int) Math.ceil((this.mc.player.airSupply - 2) * 10.0D / 300.0D);
				int popping = (int) Math.ceil(this.mc.player.airSupply * 10.0D / 300.0D) - bubbles;

				for (int bubble = 0; bubble < bubbles + popping; ++bubble) {
					if (bubble < bubbles) {
						this.drawTexturedRect(this.scaleWidth / 2 - 91 + bubble * 8, this.scaleHeight - 32 - 9, 16, 18, 9, 9);
					} else {
						this.drawTexturedRect(this.scaleWidth / 2 - 91 + bubble * 8, this.scaleHeight - 32 - 9, 25, 18, 9, 9);
					}
				}
			}
		}

		GL11.glDisable(GL11.GL_BLEND);

		for (int slot = 0; slot < inventory.slots.length; ++slot) {
			int slotX = this.scaleWidth / 2 - 90 + slot * 20;
			int slotY = this.scaleHeight - 16;
			int tileId = inventory.slots[slot];
			if (tileId > 0) {
				GL11.glPushMatrix();
				GL11.glTranslatef(slotX, slotY, -50.0F);
				if (inventory.popTime[slot] > 0) {
					float popProgress = (inventory.popTime[slot] - partialTicks) / 5.0F;
					float popSquared = popProgress * popProgress;
					float popOffset = (float) Math.sin(popSquared * 3.141593F) * -8.0F;
					float scaleX = (float) Math.sin(popSquared * 3.141593F) + 1.0F;
					float scaleY = (float) Math.sin(popProgress * 3.141593F) + 1.0F;
					GL11.glTranslatef(10.0F, popOffset + 10.0F, 0.0F);
					GL11.glScalef(scaleX, scaleY, 1.0F);
					GL11.glTranslatef(-10.0F, -10.0F, 0.0F);
				}

				GL11.glScalef(10.0F, 10.0F, 10.0F);
				GL11.glTranslatef(1.0F, 0.5F, 0.0F);
				GL11.glRotatef(-30.0F, 1.0F, 0.0F, 0.0F);
				GL11.glRotatef(45.0F, 0.0F, 1.0F, 0.0F);
				GL11.glTranslatef(-1.5F, 0.5F, 0.5F);
				GL11.glScalef(-1.0F, -1.0F, -1.0F);
				int terrainTexture = this.mc.textureManager.loadTexture("/terrain.png");
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, terrainTexture);
				tessellator.resetState();
				Tile.TILES[tileId].render(tessellator);
				tessellator.flush();
				GL11.glPopMatrix();
				if (inventory.count[slot] > 1) {
					String countText = "" + inventory.count[slot];
					font.shadow(countText, slotX + 19 - font.getWidth(countText), slotY + 6, 16777215);
				}
			}
		}

		font.shadow("0.30", 2, 2, 16777215);
		if (mc.settings.showDebug) {
		    font.shadow(mc.debugText, 2, 11, 16777215);
		}
		
		// WoM HUD: Server name and slogan.
		HashMap thisCfg = Wom.serverConfig;
		String content;
		int contentLen;
		
		content = (String) thisCfg.get("server.name");
		if (content != null) {
			if (content.length() > 0) {
				contentLen = font.getWidth(content);
				font.shadow(content, this.scaleWidth - contentLen - 2, 2, 16777215);
			}
		}
		
		content = (String) thisCfg.get("server.detail");
		if (content != null && content.length() > 0) {
			contentLen = font.getWidth(content);
			font.shadow(content, this.scaleWidth - contentLen - 2, 11, 16777215);
		}
		
		content = (String) thisCfg.get("detail.user");
		if (content != null && content.length() > 0) {
			contentLen = font.getWidth(content);
			font.shadow(content, this.scaleWidth - contentLen - 2, 20, 16777215);
		}
		
		float vspacing = 10;
		vspacing *= font.userScale;

		int textBottom = font.getHeight() - 2;
		int maxAlerts = (int) (180 / vspacing);
		int aCnt = 0;
		Wom.cleanAlerts();
		for (Iterator iter = Wom.alerts.iterator(); iter.hasNext(); ) {
			Alert alert = (Alert) iter.next();
			aCnt++;
			if (aCnt > maxAlerts) {
				// Remove it. Basic cleanup of anything which falls off the bottom..
				Wom.alerts.remove(0);
				continue;
			}
			contentLen = font.getWidth(alert.text);
			font.shadow(alert.text, this.scaleWidth - contentLen - 2, (int)(25 + (vspacing * aCnt)), 16777215);
		}

		if (this.mc.gameMode instanceof SurvivalGameMode) {
			String scoreText = "Score: &e" + this.mc.player.getScore();
			font.shadow(scoreText, this.scaleWidth - font.getWidth(scoreText) - 2, 2, 16777215);
			scoreText = "Arrows: " + this.mc.player.arrows;
			font.shadow(scoreText, this.scaleWidth / 2 + 8, this.scaleHeight - 33, 16777215);
		}

		// Tells KPlayer whether the chat screen is open and (depending on settings) stops motion while typing.
		boolean chatOpen = false;
		if (mc.currentScreen instanceof ChatScreen) {
		    chatOpen = true;
		    if (chatMoveCheck) { MainPlayer.noPush = true; }
		} else {
		    if (chatMoveCheck) { MainPlayer.noPush = false; }
		}
		

		// Chat: older lines are hidden unless the chat screen is open.
		long rightNow = new Date().getTime();
		boolean useBg = chatBg || (chatOpen && talkBg);
		int hasLines = 0;
		for (int i = 0; i < chatLog.size() && i < maxAlerts; i++) {
			ChatEntry chatData = (ChatEntry) chatLog.get(i);
			long elapsed = (rightNow - chatData.chatTime) / 1000;
			// If neither the chat is open, nor the message is quite new then break.
			if (!chatOpen &&
			(elapsed >= 20 || (elapsed >= 5 && i > 10))) {
				break;
			}
			// Else, count it..
			hasLines++;
		}
		
		if (hasLines > 0) {
			if (useBg) {
				int bcol = 0x30000000;
				if (chatOpen) {
					bcol = 0x60000000;
				}
				int lowerL = (int) (this.scaleHeight - ((hasLines+1) * vspacing) - 18);
				int upperL = (int) (this.scaleHeight - 16 - vspacing);
				this.fillRect(2, lowerL, this.scaleWidth -2, upperL, bcol);
			}
			for (int i = 0; i < hasLines; i++) {
				ChatEntry chatData = (ChatEntry) chatLog.get(i);
				int lineTop =(int) (this.scaleHeight - ((i+2) * vspacing) - 16);
				if (chatOpen && showTime) {
					font.shadow(time.format(chatData.chatTime) + ": " + chatData.chatLine, 3, lineTop, 16777215);					
				} else {
					font.shadow(chatData.chatLine, 3, lineTop, 16777215);
				}
			}
		}
		
		int centerX = this.scaleWidth / 2;
		int centerY = this.scaleHeight / 2;
		this.hoveredPlayer = null;
		if (Keyboard.isKeyDown(Keyboard.KEY_TAB) && this.mc.playerList != null && this.mc.playerList.isConnected()) {
			List players = this.mc.playerList.getPlayers();
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.7F);
			GL11.glVertex2f(centerX + 128, centerY - 68 - 12);
			GL11.glVertex2f(centerX - 128, centerY - 68 - 12);
			GL11.glColor4f(0.2F, 0.2F, 0.2F, 0.8F);
			GL11.glVertex2f(centerX - 128, centerY + 64 + 4);
			GL11.glVertex2f(centerX + 128, centerY + 64 + 4);
			GL11.glEnd();
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			String title = "Connected players:";
			font.shadow(title, centerX - font.getWidth(title) / 2, centerY - 64 - 12, 16777215);

			for (int index = 0; index < players.size(); ++index) {
				int columnX = centerX + index % 2 * 120 - 120;
				int rowY = centerY - 64 + (index / 2) * 8;
				String playerName = (String) players.get(index);
				if (hasMouse && mouseX >= columnX && mouseY >= rowY && mouseX < columnX + 120 && mouseY < rowY + 8) {
					this.hoveredPlayer = playerName;
					font.draw(playerName, columnX + 2, rowY, 16777215);
				} else {
					font.draw(playerName, columnX, rowY, 15658734);
				}
			}
		}
	}

	public void addChatMessage(String message) {
		chatLog.add(0, new ChatEntry(message));

		while (chatLog.size() > 5000) {
			chatLog.remove(chatLog.size() - 1);
		}
	}

	private void updateVariables() {
		System.out.println("Updating variables");
        uiIsOn = (Wom.PREFERENCES.get("client.ui", "on").equals("on"));
        showTime = (Wom.PREFERENCES.get("client.chattimes", "off").equals("on"));
        String bgmode = Wom.PREFERENCES.get("client.chatbg", "talk");
        if (bgmode.equals("talk")) {
        	chatBg = false;
        	talkBg = true;
        } else if (bgmode.equals("on")) {
        	chatBg = true;
        	talkBg = true;
        } else {
        	chatBg = false;
        	talkBg = false;
        }
        FontRenderer font = this.mc.fontRenderer;
        String colorMode = Wom.PREFERENCES.get("client.colors", "new");
        if (colorMode.equals("old")) {
        	font.colorType = 0;
        } else if (colorMode.equals("beta")) {
        	font.colorType = 2;
        } else {
        	font.colorType = 1;
        }
        String fontScale = Wom.PREFERENCES.get("pref.fontscale", "1");
        font.userScale = 1.0F;
        try {
        	font.userScale = Float.parseFloat(fontScale);
        } catch (NumberFormatException numberFormatException)  {
        	font.userScale = 1.0F;
        }
        Wom.needsUpdate = false;
        
        // Hook for client movement.
        String moveFreeze = Wom.PREFERENCES.get("client.immovable", "off");
        if (moveFreeze.equals("talk")) {
        	chatMoveCheck = true;
        } else if (moveFreeze.equals("on")) {
        	chatMoveCheck = false;
        	MainPlayer.noPush = true;
        } else {
        	chatMoveCheck = false;
        	MainPlayer.noPush = false;
        }
	}
	
    public static SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");	// Chat line time shown while the chat is open
    public static SimpleDateFormat datetime = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]"); // Chat log date/time
    public static SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd"); // Separate from datetime, only used for naming the log file.
    public static String eol = System.getProperty("line.separator");

	public List chatLog = new ArrayList();
	private Minecraft mc;
	private int scaleWidth;
	private int scaleHeight;
	private int width;
	private int height;
	public String hoveredPlayer = null;
	public int tickCount = 0;
	public boolean uiIsOn = true;
	public boolean showTime = false;
	public boolean talkBg = true;
	public boolean chatBg = false;
	private boolean chatMoveCheck = false;
}
