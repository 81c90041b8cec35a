package de.drarotia;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK class that 001 (TwitterBytes) calls at its start and at its end. The ad
 * network can't be had: this plain stand-in shows no ad, it only hands on to the app the way the SDK does
 * once its ad is done (start: the app's own start method; end: the MIDlet ends).
 */
public class VSERV_BCI_CLASS_000
{
	private final MIDlet midlet;

	public VSERV_BCI_CLASS_000(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		((Main) midlet).VSERV_BCI_orgApp_Start_000();
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
