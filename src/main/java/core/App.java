/*
 * Base for a 240x320 app drawn into an off-screen image and shown at double size in an AWT frame.
 * start opens the window and starts a "loop" thread. About every 50 ms that thread calls step,
 * which drains the key events queued by the AWT thread, calls tick, and has paint redraw the
 * image; the thread then repaints the canvas. Locking on the image keeps the canvas from copying a
 * half-drawn frame. Subclasses supply tick and paint and may override the key methods.
 */
package core;

import core.graphics.Graphics;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class App {
	private static App instance;
	private final BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
	/**
	 * Each entry is {code, down}, filled on the AWT thread and drained on the loop thread.
	 */
	private final ConcurrentLinkedQueue<int[]> keys = new ConcurrentLinkedQueue<>();
	private volatile boolean running = true;
	private int frames;
	private Frame win;
	private Canvas canvas;

	public App() {
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	public int getFrameCount() {
		return frames;
	}

	public long currentTime() {
		return System.currentTimeMillis();
	}

	public Rect getBounds() {
		return new Rect(0, 0, 240, 320);
	}

	public int getScreenWidth() {
		return 240;
	}

	public int getScreenHeight() {
		return 320;
	}

	public void keyPressed(int code) {
	}

	public void keyReleased(int code) {
	}

	public abstract void tick();

	protected abstract void paint(Graphics g);

	public BufferedImage getImage() {
		return image;
	}

	public boolean isRunning() {
		return running;
	}

	public void step() {
		int[] k;
		while ((k = keys.poll()) != null) {
			// A non-zero second element means the key was pressed.
			if (k[1] != 0) {
				keyPressed(k[0]);
			} else {
				keyReleased(k[0]);
			}
		}
		frames++;
		tick();
		synchronized (image) {
			Graphics2D g = image.createGraphics();
			// The frame is cleared before paint, so each frame starts blank.
			g.fillRect(0, 0, 240, 320);
			paint(new Graphics(g));
			g.dispose();
		}
	}

	/**
	 * Digits, '*' and '#' pass through as character codes; arrows, Enter, F1, F2, Backspace and
	 * Escape map to negative codes; every other key gives 0, which key ignores.
	 */
	private static int code(KeyEvent e) {
		char c = e.getKeyChar();
		if (c >= '0' && c <= '9' || c == '*' || c == '#') {
			return c;
		}
		switch (e.getKeyCode()) {
			case KeyEvent.VK_UP: return -1;
			case KeyEvent.VK_DOWN: return -2;
			case KeyEvent.VK_LEFT: return -3;
			case KeyEvent.VK_RIGHT: return -4;
			case KeyEvent.VK_ENTER: return -5;
			case KeyEvent.VK_F1: return -6;
			case KeyEvent.VK_F2: return -7;
			case KeyEvent.VK_BACK_SPACE: return -8;
			case KeyEvent.VK_ESCAPE: return -11;
			default: return 0;
		}
	}

	private void key(KeyEvent e, int down) {
		int c = code(e);
		if (c != 0) {
			keys.add(new int[] { c, down });
		}
	}

	public void start() {
		running = true;
		canvas = new Canvas() {
			public void paint(java.awt.Graphics g) {
				synchronized (image) {
					// The 240x320 image is scaled to 480x640.
					g.drawImage(image, 0, 0, 480, 640, null);
				}
			}

			// Overridden to skip AWT's default background clear, which would flicker between
			// frames.
			public void update(java.awt.Graphics g) {
				paint(g);
			}
		};
		canvas.setPreferredSize(new Dimension(480, 640));
		// Lets focus-traversal keys reach the key listener instead of moving focus.
		canvas.setFocusTraversalKeysEnabled(false);
		canvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				key(e, 1);
			}

			public void keyReleased(KeyEvent e) {
				key(e, 0);
			}
		});
		win = new Frame("Poker");
		win.add(canvas);
		win.pack();
		win.setResizable(false);
		win.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		win.setVisible(true);
		canvas.requestFocus();
		new Thread(() -> {
			while (running) {
				long t = System.currentTimeMillis();
				step();
				canvas.repaint();
				try {
					// Sleeps for the rest of the 50 ms frame and at least 1 ms; a step that took
					// 12 ms leads to a 38 ms sleep.
					Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - t)));
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "loop").start();
	}

	/**
	 * The loop stops after its current frame, and the window is disposed.
	 */
	public void exit() {
		running = false;
		if (win != null) {
			win.dispose();
		}
	}
}
