/*
 * Applet that shows a picture fetched from an imageurl parameter, or an offline picture when the
 * first one's last-modified time is older than a timeout. start reads the parameters and starts a
 * thread running Proc on this applet, and stop interrupts that thread. loadnewimage picks a
 * picture, waits for it to load, and keeps it in webimage_buffer for paint. update draws through
 * an off-screen image, and updatetime sets the counter text.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.net.URLConnection;

public class webcam extends Applet{

        Image webimage=null;
	Image webimage_buffer=null;
	String sectillrefresh_string="";
	Thread count=null;
	String imageurl_string=null;
	URL imageurl=null;
	URLConnection imageconn=null;
	/**
	 * A value of -1 means nothing has been accepted yet; lmod is the last accepted modification
	 * time and clmod is the one just read.
	 */
	long lmod=-1,clmod=-1;
	String offlineurl_string=null;
	URL offlineurl=null;
	int refreshsec=0;
	int offline_sec=0;
	boolean drawcounter;

	
	Image OSC; // Off Screen Image
	int widthOfOSC, heightOfOSC; // Width and height of OSC
	public void update (Graphics g) {
		// The buffer is only recreated when it is missing or the applet has been resized.
		if (OSC == null || widthOfOSC != getSize().width || heightOfOSC != getSize().height){
			OSC = null;
			OSC = createImage(getSize().width, getSize().height);
			widthOfOSC = getSize().width;
			heightOfOSC = getSize().height;
		}
		Graphics og = OSC.getGraphics();
		og.setColor(getBackground());
		og.fillRect(0,0, widthOfOSC, heightOfOSC);
		og.setColor(getForeground());
		og.setFont(getFont());
		paint(og);
		og.dispose();
		g.drawImage(OSC, 0, 0, this);
	}

	public void paint(Graphics g) {
		if(webimage_buffer!=null)
			g.drawImage(webimage_buffer,0,0,this);
		if(drawcounter)
		{
			g.setColor(Color.red);
			FontMetrics metrics = g.getFontMetrics();
			int width = metrics.stringWidth(sectillrefresh_string);
			g.drawString(sectillrefresh_string, this.getSize().width-width-4, this.getSize().height-metrics.getHeight()/2);
		}
	}

	public void loadnewimage()
	{
	        try
		{
			if(webimage!=null)
				webimage.flush();
			imageconn=imageurl.openConnection();
			clmod=imageconn.getLastModified();
			// A picture that can be read but has no date is current; the stream is only released.
			try
			{
				imageconn.getInputStream().close();
				if(clmod==0)
					clmod=System.currentTimeMillis();
			}catch(Exception e){}
			// Image not modified within the offline timeout: show the offline image
			if(clmod<(System.currentTimeMillis()-offline_sec*1000))
			{
				// With offline_sec 300, a picture last modified more than 300000 ms ago selects
				// offlineurl.
				webimage=getToolkit().getImage(offlineurl);
			}
			else if(clmod>2 && (lmod==-1 || clmod>=lmod))
			{
				// If neither branch applies, webimage keeps its previous picture.
				webimage=getToolkit().getImage(imageurl);
			}

			if(webimage!=null)
			{
				lmod=clmod;
				MediaTracker mediatracker = new MediaTracker(this);
				mediatracker.addImage(webimage,0);
				mediatracker.waitForAll();
				mediatracker.removeImage(webimage,0);
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a null imageurl, keeps webimage_buffer unchanged, so the last
			// frame stays on screen.
			webimage=null;
		}
		if(webimage!=null)
			webimage_buffer=webimage;
		repaint();
	}


    
    public void start() 
    {
	try
	{
		refreshsec=Integer.parseInt(getParameter("refreshsec"),10);
	} catch (Exception e){refreshsec=30;}
	try
	{
		imageurl_string=getParameter("imageurl");
		imageurl = new URL(imageurl_string);
	} catch (Exception e){imageurl=null;}
	try
	{
		// The counter is hidden only when the parameter is present and not "true" in any letter
		// case.
		drawcounter=getParameter("drawcounter")==null || Boolean.valueOf(getParameter("drawcounter")).booleanValue();
	} catch (Exception e){drawcounter=true;}
	try
	{
		offlineurl_string=getParameter("offlineurl");
		// A missing or malformed offlineurl falls back to imageurl.
		offlineurl = new URL(offlineurl_string);
	} catch (Exception e){offlineurl=imageurl;}
	try
	{
		offline_sec=Integer.parseInt(getParameter("offline_timeout"),10);
	} catch (Exception e){offline_sec=300;}

	
	count=new Thread(new Proc(this));
	count.start();
    }

    public void stop()
    { 
	Thread old = count;
	count = null;
	try
	{
		if (old != null) 
		{
			old.interrupt();
			// The join waits at most 100 ms for the thread to end.
			old.join(100);
		}
	}catch(Exception ee){}
    }

    public void updatetime(int sec)
    {
	sectillrefresh_string=String.valueOf(sec);
	repaint();
    }
}
