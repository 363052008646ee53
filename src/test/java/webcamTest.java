/*
 * Tests the webcam applet by acting as its host. Each test writes 1x1 PNG files of a chosen colour
 * and age into a temporary folder and passes parameters through a proxy stub. run starts the
 * applet, shot paints it onto a 60x40 image, and the tests check pixel colours before stopping it.
 */
import static org.junit.Assert.*;
import com.sun.net.httpserver.HttpServer;
import java.applet.AppletStub;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Plays the applet host: hands a webcam its parameters, starts it and paints it.
public class webcamTest{

	@Rule public TemporaryFolder dir=new TemporaryFolder();

	String png(String name,int rgb,long age) throws Exception
	{
		BufferedImage i=new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
		i.setRGB(0,0,rgb);
		File f=new File(dir.getRoot(),name);
		ImageIO.write(i,"png",f);
		// This backdates the file by age milliseconds: 120000 is two minutes, older than the
		// offline_timeout of 60, so the test expects the offline picture.
		f.setLastModified(System.currentTimeMillis()-age);
		return f.toURI().toString();
	}

	webcam run(String... p) throws Exception
	{
		HashMap<Object,String> m=new HashMap<>();
		// p holds name, value pairs in turn.
		for(int i=0;i<p.length;i+=2)
			m.put(p[i],p[i+1]);
		webcam w=new webcam();
		// Each stub call returns the map entry for its first argument, so getParameter gives the
		// value from p, or null for a name not given.
		w.setStub((AppletStub)Proxy.newProxyInstance(null,new Class[]{AppletStub.class},(o,x,a)->m.get(a[0])));
		w.setSize(60,40);
		// Loads the fonts first, so that the host's paint comes before the first updatetime.
		shot(w).getGraphics().getFontMetrics().stringWidth("0");
		w.start();
		shot(w);
		// This gives the counting thread time to load the first picture.
		Thread.sleep(500);
		return w;
	}

	BufferedImage shot(webcam w)
	{
		BufferedImage b=new BufferedImage(60,40,BufferedImage.TYPE_INT_RGB);
		w.paint(b.getGraphics());
		return b;
	}

	int shown(webcam w)
	{
		// The mask drops alpha, so an empty black canvas reads as 0.
		return shot(w).getRGB(0,0)&0xffffff;
	}

	boolean red(webcam w)
	{
		BufferedImage b=shot(w);
		for(int x=0;x<60;x++)
			for(int y=0;y<40;y++)
				if((b.getRGB(x,y)&0xffffff)==0xff0000)
					return x>30 && y>20;
		return false;
	}

	@Test public void picture() throws Exception
	{
		webcam w=run("imageurl",png("cam.png",0x0000ff,0),"drawcounter","false");
		assertEquals(0x0000ff,shown(w));
		assertFalse(red(w));
		w.stop();
	}

	@Test public void refresh() throws Exception
	{
		webcam w=run("imageurl",png("cam.png",0x0000ff,1000),"refreshsec","1","drawcounter","true");
		assertTrue(red(w));
		png("cam.png",0x00ff00,0);
		// 1200 ms is longer than the one-second refresh, so the green file should already be
		// shown.
		Thread.sleep(1200);
		assertEquals(0x00ff00,shown(w));
		w.stop();
	}

	@Test public void offline() throws Exception
	{
		String off=png("off.png",0x808080,0);
		webcam w=run("imageurl",png("cam.png",0x0000ff,120000),"offlineurl",off,"offline_timeout","60");
		assertEquals(0x808080,shown(w));
		w.stop();
		// A server that sends no Last-Modified: its picture is current.
		byte[] b=Files.readAllBytes(new File(dir.getRoot(),"cam.png").toPath());
		HttpServer s=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		s.createContext("/",x->{x.sendResponseHeaders(200,b.length);x.getResponseBody().write(b);x.close();});
		s.start();
		w=run("imageurl","http://127.0.0.1:"+s.getAddress().getPort()+"/","offlineurl",off,"offline_timeout","60");
		assertEquals(0x0000ff,shown(w));
		w.stop();
		s.stop(0);
	}

	@Test public void stop() throws Exception
	{
		webcam w=run("imageurl",png("cam.png",0x0000ff,1000),"refreshsec","1");
		// This keeps the counting thread, so the test can check that stop ends it and freezes the
		// picture.
		Thread t=w.count;
		w.stop();
		t.join(2000);
		assertFalse(t.isAlive());
		png("cam.png",0x00ff00,0);
		Thread.sleep(1200);
		assertEquals(0x0000ff,shown(w));
	}

	@Test public void badurl() throws Exception
	{
		// With a URL that cannot be loaded, the thread must keep running and nothing is painted.
		webcam w=run("imageurl","nocam");
		assertTrue(w.count.isAlive());
		assertEquals(0,shown(w));
		w.stop();
	}
}
