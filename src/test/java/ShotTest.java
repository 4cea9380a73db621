import org.junit.Test;
import javax.microedition.lcdui.Image;
public class ShotTest {
	static void save(Image img, String name) throws Exception {
		int w = img.getWidth(), h = img.getHeight(); int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, w, h, rgb, 0, w);
		javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/shot_" + name + ".png"));
	}
	@Test public void shots() throws Exception {
		MainCanvas c = Emulator.menu();
		save(Emulator.render(c), "menu3");
		Emulator.press(c, -7);
		save(Emulator.render(c), "menu4");
		Emulator.press(c, 56);
		save(Emulator.render(c), "menu4b");
		Emulator.press(c, 50); Emulator.press(c, 53); c.update();
		save(Emulator.render(c), "dialog");
		for (int i = 0; i < 30; i++) { Emulator.press(c, 53); Emulator.ticks(c, 10); if (MainCanvas.pendingState == 4) break; }
		GameStage s = Emulator.stage(c, 0);
		for (int i = 0; i < 20; i++) { c.update(); }
		save(Emulator.render(c), "cutscene");
		for (int i = 0; i < 10 && GameStage.cutsceneActive; i++) { Emulator.press(c, 53); Emulator.ticks(c, 3);} 
		Emulator.ticks(c, 20);
		save(Emulator.render(c), "stage0");
		System.out.println("cut " + GameStage.cutsceneActive + " keys " + MainCanvas.keys + " text " + MainCanvas.textVisible);
	}
}
