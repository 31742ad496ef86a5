// Stand-in for the device's OpenGL (none exists on this host): a shadow of GLSurfaceView whose thread
// per view calls onSurfaceCreated / onSurfaceChanged once the view is in a window with a size, then
// onDrawFrame while the render mode is continuous (or on requestRender), with a GL10 that does nothing.
package stubs.gl;

import android.app.Application;
import android.opengl.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final long WAIT_MS = 5;	// between frames, and between looks while idle

	@RealObject
	private GLSurfaceView realView;
	private final Object lock = new Object();
	private final ArrayDeque<Runnable> events = new ArrayDeque<Runnable>();
	private GLSurfaceView.Renderer renderer;
	private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean renderRequested = false, paused = false;
	private boolean surfaceLost = false;	// set by onPause: the context goes, as on a device

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		if (this.renderer != null)
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		this.renderer = renderer;
		Application app = RuntimeEnvironment.getApplication();
		Thread thread = new Thread(() -> run(app), "GLThread (stand-in)");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		wake(() -> this.renderMode = renderMode);
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected void requestRender() {
		wake(() -> renderRequested = true);
	}

	@Implementation
	protected void onPause() {
		wake(() -> paused = surfaceLost = true);
	}

	@Implementation
	protected void onResume() {
		wake(() -> paused = false);
	}

	@Implementation
	protected void queueEvent(Runnable event) {
		wake(() -> events.add(event));
	}

	// Changes the state under the lock and wakes the GL thread
	private void wake(Runnable change) {
		synchronized (lock) {
			change.run();
			lock.notifyAll();
		}
	}

	// The GL thread: ends when the view leaves its window or the test's application changes. It reads
	// the field: getApplication() off the main thread may load an application for the next test.
	@SuppressWarnings("deprecation")
	private void run(Application app) {
		// A GL10 whose calls do nothing and answer 0, false or null
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
						? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
		boolean attached = false, created = false;
		int width = 0, height = 0;	// the size onSurfaceChanged was told
		try {
			while (RuntimeEnvironment.application == app) {
				if (realView.isAttachedToWindow())
					attached = true;
				else if (attached)
					return;
				int w = realView.getWidth(), h = realView.getHeight();
				Runnable event;
				synchronized (lock) {
					event = events.poll();	// queued events come first, even without a surface
					if (surfaceLost)
						created = surfaceLost = false;
					boolean draw = !paused && attached && w > 0 && h > 0 && (!created || w != width || h != height
							|| renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested);
					if (event == null && !draw) {
						lock.wait(WAIT_MS);
						continue;
					}
					if (event == null)
						renderRequested = false;
				}
				if (event != null) {
					event.run();
					continue;
				}
				if (!created) {
					renderer.onSurfaceCreated(gl, null);
					created = true;
					width = height = 0;
				}
				// A new size is always drawn once
				if (w != width || h != height)
					renderer.onSurfaceChanged(gl, width = w, height = h);
				renderer.onDrawFrame(gl);
				Thread.sleep(WAIT_MS);
			}
		} catch (Throwable e) {
			// A renderer that throws is a bug to see: the thread ends with it
			e.printStackTrace();
		}
	}
}
