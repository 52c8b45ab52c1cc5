/*
 * Holds an alert message together with its creation time in epoch milliseconds.
 */
package mcdz;

import java.util.Date;

/**
 * A single alert
 */
public class Alert
{
	public String text;
	public long time;
	
	public Alert(String msg)
	{
		text = msg;
		time = new Date().getTime();
	}
}
