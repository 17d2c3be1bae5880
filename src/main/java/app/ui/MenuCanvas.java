/*
 * Full-screen 176x220 menu canvas with four screens chosen by state: 0 a scrolling item list, 1
 * wrapped scrollable text, 3 a music on/off setting and 55 a high score. showText, showSettings
 * and showHighScore set the data and switch screens, paint draws the current one, and keyPressed
 * moves, scrolls or toggles before repainting. List choices reach the GameScreen listener through
 * menuSelected. The text line count found while painting is what keyPressed uses to bound
 * scrolling.
 */
package app.ui;

import dorvanor.GameScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MenuCanvas extends GameCanvas
{
	private GameScreen listener; // 回调接口
	private MIDlet midlet;
	private Displayable returnScreen; // 返回的画面
	public String[] items; // 菜单项列表
	private int selectKey, backKey;
	private Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int selectedIndex = 0; // 当前选中的项索引
	private int width = 176; // 画面宽度
	private int height = 220; // 画面高度
	private int itemsY = 20; // 菜单项的Y坐标
	/**
	 * Field initialisers run in textual order, so selectedFont must be set before lineHeight and
	 * lineHeight before visibleRows; a font height of 16 gives lineHeight 18 and visibleRows (220
	 * - 18 - 4 - 20) / 18 = 9.
	 */
	private int lineHeight = selectedFont.getHeight() + 2; // 菜单项的高度
	private int topMargin = 20; // 文字与菜单的间隔
	private int visibleRows = (this.height - this.lineHeight - 4 - this.topMargin) / this.lineHeight; // 可见行数
	private int firstVisible = 0; // 第一个可见项索引
	private int lastVisible; // 最后一个可见项索引
	private int selectedColor = 0x33cc66; // 下拉菜单CURRENT ITEM颜色
	private int itemColor = 0xffffff; // 下拉菜单NORMAL ITEM颜色
	private int titleColor = 0xffff00; // 下拉菜单TITLE颜色
	private int highlightColor = 0x073f3f; // 下拉菜单高亮条颜色
	private int backgroundColor = 0x000000; // 下拉菜单背景颜色
	private int textColor = 0xffffff; //画面文字颜色
	private int scrollBarColor = 0xffff00; // 滚动条颜色
	private int scrollColor = 0x63652a; // 滚动条滑块颜色
	private boolean musicOn = true; // 背景音乐开关状态
	private int state; // 当前界面状态
	private String title; // 标题
	private String text; // 文本内容

	public int score;

	private int scrollOffset = 0; // 滚动偏移量,title height = 20
	private int titleY = 5;
	private int textX = 10;
	private int textY = titleY + 20;
	private int textWidth = this.width - 20;
	private int textHeight = this.height - 28 - 20;
	private String separator = "_"; // 换行符
	private int textLineHeight = itemFont.getHeight();
	private int charWidth = itemFont.stringWidth("aa");
	private int charsPerLine; // 每行的文字数
	private int textLength; // 文本总长度
	private int lineCount; // 文本行数
	private int visibleLines; // 可见行数

	public MenuCanvas(MIDlet midlet, Displayable returnScreen, GameScreen listener,
			String[] items, int selectKey, int backKey) {
		super(false);
		state = 0; // 菜单列表界面
		selectedIndex = 0; // 选中项索引
		lastVisible = firstVisible + visibleRows - 1; // 最后一个可见项索引
		setFullScreenMode(true);
		this.midlet = midlet;
		this.returnScreen = returnScreen;
		this.listener = listener;
		this.items = items;

		this.selectKey = selectKey;
		this.backKey = backKey;
	}

	public final void paint(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		g.setColor(textColor);
		g.setClip(0, 0, width, height);
		g.setFont(selectedFont);
		g.setColor(titleColor);
		switch (state) {
		case 0:
			title = "-=菜单=-";
			g.drawString(title, width / 2, 2, Graphics.HCENTER | Graphics.TOP);
			g.drawLine(5, lineHeight, width - 5, lineHeight);
	
			g.setClip(0, lineHeight + 1, width, visibleRows * lineHeight + 10);
	
			// Item i lands at topMargin + 20 + (i - firstVisible) * lineHeight, so raising
			// firstVisible shifts the list up one row and the clip hides rows above the title
			// line; with lineHeight 18 and firstVisible 2, item 3 is at y 58.
			itemsY = topMargin - firstVisible * lineHeight;
			g.setColor(highlightColor);
			g.fillRect(0, itemsY -2 +selectedIndex*lineHeight+20, width, lineHeight);
			for (int i = 0; i < items.length; i++) {
				if (i == selectedIndex) {
					g.setColor(selectedColor); // 当前选中项颜色
					g.setFont(selectedFont);
					g.drawString("* " + items[i] + " *", width / 2, itemsY + lineHeight * i+20, Graphics.HCENTER
							| Graphics.TOP);
				} else {
					g.setColor(itemColor);
					g.setFont(itemFont);
				g.drawString(items[i], width / 2, itemsY + lineHeight * i+20, Graphics.HCENTER | Graphics.TOP);
				}
			}
			g.setColor(scrollBarColor);
			if (items.length > visibleRows) {
				g.setColor(scrollColor);
				// The thumb height is the clipped list height divided by the item count and it
				// moves down one thumb per index; with 9 rows of 18 pixels and 12 items it is 172
				// / 12 = 14 tall and sits at y 20 + 14 * 11 = 174 for the last item.
				g.fillRect(width - 5 + 1, topMargin + ((visibleRows * lineHeight + 10) / items.length)
						* selectedIndex, 3, (visibleRows * lineHeight + 10) / items.length);
			}
	
			g.setClip(0, 0, width, height);
			g.setColor(titleColor);
			g.drawString("选择", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
			// items must be non-empty, because items[0] is read on every list paint and list key
			// press.
			if (items[0].equals("返回游戏"))
				g.drawString("返回", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 1:
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
			g.setColor(titleColor);
			g.drawString(title, width / 2, titleY, Graphics.HCENTER | Graphics.TOP);
			g.drawString("回菜单", width, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
			
			g.setClip(textX, textY, textWidth, textHeight);
	        g.setColor(textColor);
	        int lineStart = 0; // 当前行开始位置
			int charCount = 0; // 当前行字符数
			lineCount = 0; // 当前行数
			int lineX = 0; // 当前行起始X坐标
			// 首行缩进一个字宽;客服信息和游戏排行每行字数加倍
			lineX = charWidth;
			int lineChars = charsPerLine; // 本次绘制每行的字数
			if(title.equals("客服信息") || title.equals("游戏排行")) lineChars *= 2;
			for (int i = 0; i < textLength; i++)
			{
				charCount++;
				// With lineChars 5, "abcdefgh" breaks at i = 4, drawing "abcd" and starting the
				// next line at "e", which ends at the last character as "efgh"; for "ab_cd" the
				// separator draws "ab" and the next line starts at "c" with the paragraph indent.
				if (charCount == lineChars || text.substring(i, i + 1).equals(separator) || i == textLength - 1) // 达到换行条件
				{
					int end = (i==textLength-1)?textLength:i;
					// Rows sit textLineHeight + 5 apart and move up by scrollOffset rows; rows
					// outside the text area are cut by the clip set before the loop.
					g.drawString(text.substring(lineStart,end ),textX + lineX, textY + (lineCount - scrollOffset) * (textLineHeight + 5) , Graphics.TOP|Graphics.LEFT);
					if (text.substring(i, i + 1).equals(separator)) // 遇到换行符
					{
						lineStart = end + 1; // 下一行从换行符之后开始
						lineX = charWidth; // 新段落首行缩进
						charCount = 0; // 重置当前行字符数
					}
					else // 没有遇到换行符
					{
						lineStart = end; // 下一行从当前位置开始
						lineX = 0; // 续行不缩进
						charCount = 0; // 重置当前行字符数
					}
					// lineCount ends as the number of rows drawn, and keyPressed uses it as the
					// scroll limit, so the limit reflects the latest paint of this text.
					lineCount++; // 行数+1
				}
			}
			g.setClip(0, 0, width, height);
			break;
		case 3:
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
			g.setColor(titleColor);
			g.drawString(title, width / 2, titleY, Graphics.HCENTER | Graphics.TOP);
			g.drawString("设置", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("回菜单", width, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
			
			g.setColor(itemColor); // 设置菜单项颜色
			g.setFont(itemFont); // 设置字体
			if (musicOn) // 画面显示背景音乐开关状态
				g.drawString("音乐: 开", width / 2, 50, Graphics.HCENTER | Graphics.TOP);
			else
				g.drawString("音乐: 关", width / 2, 50, Graphics.HCENTER | Graphics.TOP);
			break;
		case 55:
			title = "-=最高记录=-";
			g.drawString(title, width / 2, 2, Graphics.HCENTER | Graphics.TOP);
			g.drawLine(5, lineHeight, width - 5, lineHeight);
			g.drawString("回菜单", width, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(255, 255, 255);
			g.drawString("目前达到的最高成绩:", 0, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString(score + "", 50, 90, Graphics.TOP | Graphics.LEFT);
			break;
		}
		
			
	}

	protected final void keyPressed(int keyCode) {
		switch (state) {
		case 0: // 菜单列表
			switch (keyCode) {
			case -2: // 下键
				selectedIndex++; // 选中下一项
				// Passing the last item wraps to the top and resets the window to its first
				// visibleRows rows; otherwise the window slides one row only when the selection
				// leaves its bottom.
				if (selectedIndex >= items.length) // 如果超过最后一项
				{
					selectedIndex = 0; // 选中第一项
					firstVisible = 0; // 设置第一个可见项为第一项
					lastVisible = firstVisible + visibleRows - 1; // 设置最后一个可见项
				} else if (selectedIndex > lastVisible) // 当前选中项大于最后一个可见项时
				{
					firstVisible++; // 第一项可见项索引+1
					lastVisible++; // 最后一项可见项索引+1
				}
				break;
			case -1: // 上键
				selectedIndex--; // 选中上一项
				// Passing the first item wraps to the last and places the window to end there,
				// clamped at 0 when the list is shorter than the window.
				if (selectedIndex < 0) // 如果超过第一项
				{
					selectedIndex = items.length - 1; // 选中最后一项
					lastVisible = items.length - 1; // 设置最后一个可见项
					firstVisible = lastVisible - visibleRows + 1; // 设置第一个可见项
					if (firstVisible < 0) // 如果小于0
						firstVisible = 0; // 设置第一个可见项为第一项
				} else if (selectedIndex < firstVisible) // 当前选中项小于第一个可见项时
				{
					firstVisible--; // 第一项可见项索引-1
					lastVisible--; // 最后一项可见项索引-1
				}
				break;
			default:
			}
			if (keyCode == selectKey || keyCode == -5) // 如果是选择或者FIRE键
				listener.menuSelected(selectedIndex, items[selectedIndex]); // 通知回调接口
			// The back key is reported only on a list whose first item is "返回游戏", passing index 0
			// with the label of the current selection.
			if (items[0].equals("返回游戏") && keyCode == backKey) // 如果是主菜单中的返回游戏
				listener.menuSelected(0, items[selectedIndex]); // 通知回调接口
			break;
		case 1: // 文本画面
			if (keyCode == selectKey) // 如果是选择键
				break;
			if (keyCode == backKey) // 如果是返回键
			{
				state = 0; // 回到菜单列表
				break;
			}
			if (keyCode == -1&&scrollOffset > 0)
				scrollOffset--;
			// Down stops once the last row is shown: with 12 rows and 6 visible lines,
			// scrollOffset ranges 0 to 6; when the text fits, the limit is 0 or less and down does
			// nothing.
			if (keyCode == -2&&scrollOffset < lineCount - visibleLines)
				scrollOffset++;
			break;
		case 3: // 设置
			if (keyCode == selectKey) // 如果是选择键
			{
				// Only the flag flips here; callers read it back through isMusicOn.
				musicOn = !musicOn;
				state = 3;
			} else if(keyCode == backKey){
				state = 0;
			}
			break;
		case 55: // 最高记录
			if (keyCode == backKey){
				state = 0; // 回到菜单列表
			}
			break;
		}
		repaint();
	}

	public final void show() {
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Does nothing without a listener; otherwise the listener sees index -1 and a null label
	 * before the previous screen returns.
	 */
	public final void goBack() {
		if (listener != null) {
			listener.menuSelected(-1, null);
			Display.getDisplay(midlet).setCurrent(returnScreen);
		}
	}

	public final void showSettings(String title, boolean musicOn) {
		this.title = title;
		this.musicOn = musicOn;
		state = 3; // 状态设为3（选项）
		repaint();
	}

	public final boolean isMusicOn() {
		return musicOn;
	}
	
	public final void showText(String title, String text) {
		this.title = title;
		this.text = text;
		// title must be non-null. These fixed widths override the default textWidth / charWidth,
		// where charWidth is the width of "aa"; at 156 pixels and charWidth 12 the default is 13
		// characters.
		if(this.title.equals("中国手机游戏中心"))
	       	 charsPerLine = 13;
		else if(this.title.equals("游戏排行"))
	       	 charsPerLine = 20;
		else
			charsPerLine = textWidth/charWidth;
		textLength = this.text.length();
		visibleLines = textHeight / (textLineHeight + 5); // 可见行数

		scrollOffset = 0; // 重设滚动偏移量
		state = 1; // 状态设为1（文本）
		repaint();
	}
	
	public final void showHighScore(int highScore) {
		this.score = highScore;
		state = 55; // 状态设为55（最高记录）
		repaint();
	}
}
