/*
 * Static helpers for a full-screen logo screen and a promo page, sharing screen size, two images,
 * a font and two strip levels. tick creates a LogoScreen and loads the images on first use,
 * forwards each update, and frees everything once the screen reports action 3; render paints only
 * while that screen exists. handleKey and drawPromo serve the promo page, and openPortal makes its
 * platform request only after a confirm key has enabled it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class Overlay
{
	public static int screenWidth;
	public static int screenHeight;

	private static Image softImage;
	private static Image lastImage;
	/**
	 * Which 17-pixel cell of the soft image shows at the left and right of the bottom strip.
	 */
	private static int[] levels = new int[ 2 ];
	private static Font font;
	private static int fontHeight;

	private static LogoScreen menu;
	private static boolean linkEnabled = false;
	
	public static void setScreenSize( int width, int height )
	{
		screenWidth = width;
		screenHeight = height;
	}

	public static void setLevels( int left, int right )
	{
		levels[0] = left;
		levels[1] = right;
	}
	
	public static void loadImages()
	{
		try
		{
			softImage = Image.createImage( "/standard/soft.png" );
			lastImage = Image.createImage( "/standard/last.png" );
		}
		catch ( IOException ex )
		{
			// A failed load is only printed, leaving the image fields as they were; the font is
			// still fetched.
			ex.printStackTrace();
		}

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
	}
	
	public static void drawBackground( Graphics g )
	{
		// Needs loadImages first for the font and the centred image.
		g.setFont( font );

		g.setColor( 0 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		
		g.drawImage( lastImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP );
	}

	public static void drawFrame( Graphics g )
	{
		// Clipping to the bottom 17 pixels and raising the image by level * 17 shows one cell of a
		// vertical strip; level 3 places the image 51 pixels above the bottom, exposing its rows
		// 34 to 50.
		g.setClip( 0, screenHeight - 17, screenWidth, 17 );
		g.drawImage( softImage, 0, screenHeight - levels[0] * 17, Graphics.LEFT | Graphics.TOP );
		g.drawImage( softImage, screenWidth, screenHeight - levels[1] * 17, Graphics.RIGHT | Graphics.TOP );
		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	public static void unloadImages()
	{
		softImage = null;
		lastImage = null;
	}
	
	public static int tick( int p )
	{
		if ( menu == null )
		{
			menu = new LogoScreen();
			menu.load();

			loadImages();
		}
		
		int action;
		if ( ( action = menu.update( p ) ) == 3 )
		{
			menu.unload();
			menu = null;

			unloadImages();
		}
		
		return action;
	}
	
	public static void render( Graphics g )
	{
		if ( menu != null )
		{
			drawBackground( g );
			menu.paint( g, screenWidth, screenHeight );
			drawFrame( g );
		}
	}
	
	public static int handleKey( int keyCode )
	{
		if ( softImage == null || lastImage == null )
		{
			loadImages();
		}
		
		// Every key sets the strip levels; codes are tested as bit flags, so a code carrying
		// several flags takes the first matching branch.
		setLevels( 3, 4 );
		
		// confirm keys enable the portal link
		if ( ( keyCode & 0x100 ) != 0 || ( keyCode & 0x10 ) != 0 )
		{
			setLinkEnabled( true );

			return 1;
		}
		else if ( ( keyCode & 0x200 ) != 0 )
		{
			return 0;
		}
		
		return 2;
	}
	
	public static void drawPromo( Graphics g )
	{
		drawBackground( g );
		
		drawLines( g, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f|\u5c3d\u5728\u6e38\u620f\u9891\u9053||wap.portal.example" );
		
		drawFrame( g );
	}

	public static void setLinkEnabled( boolean enabled )
	{
		linkEnabled = enabled;
	}
	
	public static void openPortal( MIDlet midlet )
	{
		if ( linkEnabled )
		{
			try
			{
				midlet.platformRequest( "http://wap.portal.example" );
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void drawLines( Graphics g, String text )
	{
        g.setColor( 0xffffff );
        int lineIndex = 0;
        String line = null;
        int screenCenter = screenWidth >> 1;
        int startY = ( screenHeight >> 1 ) - 3 * fontHeight;
        // Each '|' ends one line and a leading '|' yields an empty one; for "a||b" the lines "a",
        // "" and "b" fill rows 0 to 2, the first row three font heights above the middle.
        while ( text.indexOf( "|" ) != -1 )
        {
            int separator = text.indexOf( "|" );
            if ( separator == 0 )
            {
                line = "";
                text = text.substring( 1 );
            }
            else
            {
                line = text.substring( 0, separator );
                text = text.substring( separator + 1 );
            }
            
            g.drawString( line, screenCenter, startY + lineIndex * fontHeight, Graphics.HCENTER | Graphics.TOP );
            
            ++lineIndex;
        }
        
        g.drawString( text, screenCenter, startY + lineIndex * fontHeight, Graphics.HCENTER | Graphics.TOP );
	}
}
