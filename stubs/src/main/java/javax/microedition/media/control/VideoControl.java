package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl, which no MicroEmulator artifact on Maven Central has: the members
 * 003's CameraCanvas calls. The camera player of the stand-in Manager (capture://) implements it.
 */
public interface VideoControl extends Control
{
	/**
	 * Unlike JSR-135, this extends Control, not GUIControl, and lacks setDisplayFullScreen.
	 */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
