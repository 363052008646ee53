// Counts down to the next refresh of the applet's picture; runs as its thread count.
public class Proc implements Runnable{

	webcam cam;

	public Proc(webcam cam)
	{
		this.cam=cam;
	}

	public void run()
	{
		Thread me=Thread.currentThread();
		try
		{
			while(cam.count==me)
			{
				cam.loadnewimage();
				for(int sec=cam.refreshsec;sec>0 && cam.count==me;sec--)
				{
					cam.updatetime(sec);
					Thread.sleep(1000);
				}
			}
		}catch(InterruptedException e){}
	}
}
