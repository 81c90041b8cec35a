/*
 * Shows a full-screen camera viewfinder and turns a key press into a still photo handed to Main.
 * openCamera picks a capture protocol, sizes and centres the preview, and binds the video to this
 * canvas; startPreview then starts playback. A soft key or FIRE starts a background thread that
 * blanks the screen, takes a snapshot in the first encoding that works and passes the bytes plus
 * preview geometry to main.onImageCaptured. The capture releases the player, so openCamera must
 * run again before the next photo. The working protocol and encoding are remembered in main.game
 * so later attempts try them first.
 */
package de.drarotia.lovescanner;

import de.drarotia.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements Runnable
{
	/**
	 * Shared game state: screen size, the remembered protocol and encoding, the output image size
	 * and the current state number all live here.
	 */
	private final Main main;
	
	/**
	 * Null until openCamera succeeds and again after releasePlayer; startPreview, stopPreview and
	 * run all check it.
	 */
	public Player player = null;
	private VideoControl videoControl = null;
	/**
	 * Stops startPreview from calling start twice; stopPreview resets it after releasing the
	 * player.
	 */
	private boolean playing = false;
	
	public CameraCanvas
	(
		Main main,
		String nickname
	)
	{
		setFullScreenMode(true);
		this.main = main;
		// Overwrites the field default, so in non-fixed mode the preview is bounded by the screen
		// minus a 10 pixel margin and the title, menu and 50 pixel allowances.
		maxWidth = main.game.screenWidth - 10;
		maxHeight = main.game.screenHeight - main.gameRenderer.titleHeight - main.gameRenderer.menuBottomMargin - 50;
	}
	
	public final void openCamera()
	{
		String url = main.game.supportedProtocol;
		
		try
		{	
			if(url.equals("") || url.equals("capture://image"))
			{
				try
				{
					player = Manager.createPlayer("capture://image");
					main.game.supportedProtocol = "capture://image";
				}
				catch(Exception e)
				{
					player = null;
				}
			}
			if(player == null)
			{
				try
				{
					player = Manager.createPlayer("capture://video");
					main.game.supportedProtocol = "capture://video";
				}
				catch(Exception e)
				{
					player = null;
				}
			}
			if(player != null)
			{
				try
				{
					player.realize();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			

				// set photoresolution and size of viewfinder
				try
				{
					videoControl = (VideoControl)player.getControl("VideoControl");
					previewWidth = videoControl.getSourceWidth();
					previewHeight = videoControl.getSourceHeight();
					// A zero source height would divide by zero in the ratio below, so the maximum
					// box is used instead.
					if(previewHeight == 0)
					{
						previewHeight = maxHeight;
						previewWidth = maxWidth;
					}
					// Width per 100 of height: a 640x480 source gives 133, a 480x640 one gives 75.
					int screenRatio = (100 * previewWidth) / previewHeight;
					System.out.println("SourceSize:" + videoControl.getSourceWidth() + "x" + videoControl.getSourceHeight() + " Ratio:" + screenRatio + ":1");
					// Mode 1 shrinks to the minimum box, e.g. 640x480 with ratio 133 becomes 160
					// wide and 160*100/133 = 120 high; 480x640 with ratio 75 becomes 120 high and
					// 90 wide.
					if(main.game.screenMode == 1)
					{
						// we want to fix the size
						if((previewWidth < minWidth) || (previewHeight < minHeight))
						{
							previewWidth = minWidth;
							previewHeight = minHeight;
						}
						if((screenRatio < 100) && (previewHeight > minHeight))
						{
							previewHeight = minHeight;
							previewWidth = previewHeight * screenRatio / 100;
						}
						else if((screenRatio >= 100) && (previewWidth > minWidth))
						{
							previewWidth = minWidth;
							previewHeight = previewWidth * 100 / screenRatio;
						}
					}
					else
					{
						// fixed size is not necessary
						if((previewWidth < minWidth) || (previewHeight < minHeight))
						{
							previewWidth = maxWidth;
							previewHeight = maxHeight;
						}
						if((screenRatio < 100) && (previewHeight > maxHeight))
						{
							previewHeight = maxHeight;
							previewWidth = previewHeight * screenRatio / 100;
						}
						else if((screenRatio >= 100) && (previewWidth > maxWidth))
						{
							previewWidth = maxWidth;
							previewHeight = previewWidth * 100 / screenRatio;
						}
					}
					// The chosen preview size is also recorded as the image size for later use.
					main.game.imageWidth = previewWidth;
					main.game.imageHeight = previewHeight;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			
				// Without a VideoControl there is nothing to show or snapshot, so the player is
				// closed and nothing else is set up.
				if(videoControl == null)
				{
					releasePlayer();
					return;
				}
				else
				{
					try
					{
						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// Centres the preview; the extra 10 pixels push it down to leave room for the
					// prompt text that paint draws above it.
					previewX = ((main.game.screenWidth / 2) - (previewWidth / 2));
					previewY = ((main.game.screenHeight / 2) - (previewHeight / 2)) + 10;
					
					try
					{
						videoControl.setDisplayLocation(previewX, previewY);
						videoControl.setDisplaySize(previewWidth, previewHeight);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					try
					{
						videoControl.setVisible(true);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				releasePlayer();
			}
		}
		catch(Exception e)
		{
			releasePlayer();
		}
	}
	
    private void releasePlayer()
    {
		if(player != null)
		{
	    	player.close();
	    	player = null;
		}
		
		videoControl = null;
    }
	
	public int maxWidth = 200;
	public int maxHeight = 160;
	public int previewWidth = 160;
	public int previewHeight = 120;
	public int minWidth = 160;
	public int minHeight = 120;
	
	private int previewX;
	private int previewY;
	private boolean clearing = false;
	
	public final void paint(Graphics g)
	{
		// Set by run just before a snapshot so one frame is painted plain black; the flag clears
		// itself so the next paint draws the normal screen.
		if(clearing)
		{
			g.setColor(0);
			g.fillRect(0, 0, main.game.screenWidth, main.game.screenHeight);
			
			clearing = false;
		}
		else
		{
			main.gameRenderer.drawBackground(
				g,
				main.game.screenWidth,
				main.game.screenHeight,
				false
			);
			
			// The state number picks the prompt text and the right soft key label; the same
			// numbers pick its action in keyPressed.
			if(main.state == 5)
			{
				main.game.menuFont.drawString(
					g,
					"Take a photo of your desired one",
					main.game.screenWidth / 2 - main.game.menuFont.stringWidth("Take a photo of your desired one") / 2,
					previewY - 3 - main.game.menuFont.getCharHeight()
				);
			}
			else
			{
				main.game.menuFont.drawString(
					g,
					"Take a photo of yourself",
					main.game.screenWidth / 2 - main.game.menuFont.stringWidth("Take a photo of yourself") / 2,
					previewY - 3 - main.game.menuFont.getCharHeight()
				);
			}
			
			g.setColor(0xFFFFFF);
			// A white frame 2 pixels outside the preview area set in openCamera.
			g.drawRect(previewX - 2, previewY - 2, previewWidth + 3, previewHeight + 3);
			
			main.game.drawLeftLabel(
				g,
				"Snap"
			);
			if(main.state == 5)
			{
				main.game.drawRightLabel(
					g,
					"Main Menu"
				);
			}
			else
			{
				main.game.drawRightLabel(
					g,
					"Back"
				);
			}
		}
	}
	
    public final void startPreview()
    {
		if(player != null && !playing)
		{
	        try
	        {
		   		player.start();
	        }
	        catch(Exception m){}
	        playing = true;
		}
    }
    
	/**
	 * Releases the player entirely instead of pausing it, so a later preview needs openCamera
	 * again.
	 */
	public final void stopPreview()
	{
		if(player != null && playing)
	    {
	        try
	        { 
				releasePlayer();
	        }
	        catch(Exception m){}
	    	playing = false;
	    }
	}
	
	public final void keyPressed(int keyCode)
	{
		// Right soft key does nothing in states other than 5 and 41.
		if(main.game.isLeftSoftKey(keyCode) || getGameAction(keyCode) == Canvas.FIRE)
		{
			startCapture();
		}
		else if(main.game.isRightSoftKey(keyCode))
		{
			if(main.state == 5)
			{
				main.changeState(3);
			}
			else if(main.state == 41)
			{
				main.openTextInput(44, 41);
			}
		}
	}
	
	private void startCapture()
	{
		// The snapshot runs on its own thread so the key event returns at once.
		Thread self = new Thread(this);
		self.start();
	}
	
	public final void run()
	{
	      try
	      {
	      	// Holding the canvas lock makes overlapping captures from repeated key presses run one
	      	// after another.
	      	synchronized(this)
	      	{
	      		clearing = true;
	      		repaint();
	      		// Forces the black frame to be painted before the snapshot is taken.
	      		serviceRepaints();
	      		
	          	byte[] data = null;
	      		
	      		if(player != null)
	          	{
	      			try
		          	{
		      			String desiredEncoding = main.game.supportedEncoding;
		      			
		          		// Encoding fallback follows the same pattern as the protocol: jpeg, then
		          		// bmp, then the device default via null, which is recorded as "png". A
		          		// stored "bmp" skips the jpeg attempt.
		          		if(desiredEncoding.equals("") || desiredEncoding.equals("jpeg"))
		          		{
			          		try
							{
			          			data = videoControl.getSnapshot("encoding=jpeg");
			          			main.game.supportedEncoding = "jpeg";
			          		}
			          		catch(Exception e)
			          		{
			          			e.printStackTrace();
			          		}
		          		}
			          			
		          		if(data == null && (desiredEncoding.equals("bmp") || desiredEncoding.equals("")))
		          		{
			          		try
							{
			          			data = videoControl.getSnapshot("encoding=bmp");
			          			main.game.supportedEncoding = "bmp";
			          		}
			          		catch(Exception e)
			          		{
			          			e.printStackTrace();
			          		}
		          		}
			          			
			          	if(data == null)
		          		{
			          		try
							{
			          			data = videoControl.getSnapshot(null);
			          			main.game.supportedEncoding = "png";
			          		}
			          		catch(Exception e)
			          		{
			          			e.printStackTrace();
			          		}
		          		}
			          		
			          	if(data == null)
		          		{
			          		main.showMessage("The picture could not been taken. Please try again.");
		          		}
		          		else
		          		{
		          			main.onImageCaptured(
								data,
								previewWidth,
								previewHeight,
								previewX,
								previewY
							);
		          		}
		          		// Runs on success and on failure alike, closing the camera after every
		          		// attempt.
		          		stopPreview();
		          	}
		          	catch(Exception ex)
		          	{
						main.showMessage(
							"The picture could not been taken. Please try again." +
							" (" + ex + ")"
						);
						
						stopPreview();
		          	}
		      	}
		      	else
		      	{
		      		main.showMessage(
						"The picture could not been taken. Please try again." +
						" (player==null)"
					);
					
					stopPreview();
		      	}
		      	clearing = false;
	      	}
	      }
	      catch(Exception e)
	      {
	      }
	}
}
