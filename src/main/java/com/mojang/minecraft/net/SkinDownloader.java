/*
 * Runs on its own thread to fetch a player's skin image over HTTP, trying a second host when the
 * first does not answer 200, and stores the decoded image in the player's newTexture field for
 * other code to pick up. Failures are printed or swallowed and leave newTexture unchanged.
 */
package com.mojang.minecraft.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

final class SkinDownloader extends Thread 
{
	public NetworkPlayer player;

	SkinDownloader(NetworkPlayer player) 
	{
		this.player = player;
	}

	@Override
	public final void run() 
	{
		System.out.println("skin started");
		HttpURLConnection connection = null;

		try 
		{
			URL url = new URL("http://minecraft.net/skin/" + this.player.name + ".png");
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(false);
			boolean reachable = true;
			try 
			{
				connection.connect();
			} 
			catch(IOException ex) 
			{
				reachable = false;
			}

			try 
			{
				// fall back to the alternative skin server, also when the first does not answer
				if(!reachable || connection.getResponseCode() != 200) 
				{
					connection.disconnect();
					url = new URL("http://direct.skinhost.example/skin.php?" + this.player.name);
					connection = (HttpURLConnection)url.openConnection();
					connection.setDoInput(true);
					connection.setDoOutput(false);
					connection.connect();
				}

				// Checked again so the fallback host's answer decides; if neither host returns
				// 200, newTexture keeps its old value.
				if(connection.getResponseCode() == 200) 
				{
					// ImageIO.read returns null when the data is not a readable image, so
					// newTexture can end up null.
					this.player.newTexture = ImageIO.read(connection.getInputStream());
				}

				connection.disconnect();
			} 
			
			catch(Exception ex) 
			{
				System.out.println("Error downloading player skin: " + ex);
				connection.disconnect();
			}
		} 
		
		catch(Exception e) 
		{
			connection.disconnect();
		}
		
	}
}
