import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chat's scroll bar, drawn into an image of the given size: a track with a thumb
 * whose size is the visible share of the lines and whose place is the first one shown.
 */
public class ScrollPaneUI {

	private int width;
	private int height;
	private int first = 0;
	private int total = 0;
	private int visible = 1;
	private boolean atBottom = true;

	public ScrollPaneUI(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean isScrollerAtBottom() {
		return atBottom;
	}

	public void positionScroller(int first, int total, int visible, boolean atBottom) {
		this.first = first;
		this.total = total;
		this.visible = visible;
		this.atBottom = atBottom;
	}

	public void snapToBottom() {
		atBottom = true;
	}

	public Image returnComponent() {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0xE0E0E0);
		g.fillRect(0, 0, width, height);
		int thumb = height;
		if (total > visible) thumb = Math.max(4, height * visible / total);
		int y = 0;
		if (atBottom) y = height - thumb;
		else if (total > visible) y = Math.min(height - thumb, (height - thumb) * first / (total - visible));
		g.setColor(0x004EFF);
		g.fillRect(0, y, width, thumb);
		return image;
	}
}
