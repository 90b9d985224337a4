import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

// Headless MicroEmulator for JUnit tests: device, RMS in a temp folder, MIDlets on the system class loader.
public final class Emulator {
   /**
    * Screen size used by start() without arguments.
    */
   public static final int WIDTH = 240, HEIGHT = 320;
   private static Common common;
   private static HeadlessContext context;
   private static File rmsDir;
   /**
    * Set from emulator callbacks and read on the test thread, hence volatile.
    */
   private static volatile String errorText;
   private static volatile Throwable error;
   private static volatile String platformRequest;

   private Emulator() {}

   public static void start() {
      start(WIDTH, HEIGHT);
   }

   // Idempotent: the first call fixes the full-screen size for the whole JVM.
   public static synchronized void start(int width, int height) {
      // A non-null common means started; later sizes are ignored.
      if (common != null) return;
      // Set before Common builds any device, so AWT comes up headless.
      System.setProperty("java.awt.headless", "true");
      context = new HeadlessContext();
      // Registered first, so errors from any later start are caught for startMidlet's message.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            if (level == Message.ERROR) {
               errorText = title + ": " + text;
               error = t;
            }
         }
      });
      common = new Common(context);
      // --usesystemclassloader loads MIDlets from the test class path.
      common.initParams(args("--usesystemclassloader", "--resizableDevice", "" + width, "" + height),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
      MIDletBridge.setCurrentMIDlet(common.getLauncher()); // Image.createImage(String) loads through the current MIDlet's class
      try {
         // One folder per JVM, so record stores persist across restartRms until clearRms.
         rmsDir = Files.createTempDirectory("rms").toFile();
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      restartRms();
   }

   // A new record store manager on the same folder, as after restarting the phone.
   public static synchronized void restartRms() {
      // Every suite's stores go to rmsDir.
      FileRecordStoreManager rms = new FileRecordStoreManager() {
         protected File getSuiteFolder() {
            return rmsDir;
         }
      };
      rms.init(common);
      common.setRecordStoreManager(rms);
   }

   public static File rmsDir() {
      start();
      return rmsDir;
   }

   // Deletes every record store: a fresh install.
   public static void clearRms() {
      for (File f : rmsDir().listFiles()) f.delete();
      restartRms();
   }

   // Starts (or restarts) a MIDlet as Headless does; appProperties are key, value pairs for getAppProperty.
   public static synchronized MIDlet startMidlet(String className, String... appProperties) {
      start();
      File jad;
      try {
         // A new JAD for each start, deleted when the JVM exits.
         jad = File.createTempFile("app", ".jad");
         jad.deleteOnExit();
         try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            // JAD form "name, icon, class", with no icon.
            w.write("MIDlet-1: " + className + ",," + className + "\n");
            // An odd trailing key without a value is ignored.
            for (int i = 0; i + 1 < appProperties.length; i += 2) w.write(appProperties[i] + ": " + appProperties[i + 1] + "\n");
         }
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      // If the current MIDlet is still this one afterwards, the start did nothing and is reported
      // as failed.
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      // Cleared so a failure reports only this start's error.
      errorText = null;
      error = null;
      common.initParams(args("--usesystemclassloader", "--propertiesjad", jad.getPath(), className), null, J2SEDevice.class);
      common.initMIDlet(true);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet == null || midlet == before || !midlet.getClass().getName().equals(className)) {
         throw new IllegalStateException(className + " did not start: " + errorText, error);
      }
      // Lets events queued by startApp run before the caller looks at the screen.
      flush();
      return midlet;
   }

   // The last URL a MIDlet handed to platformRequest (null if none).
   public static String platformRequest() {
      return platformRequest;
   }

   public static MIDlet midlet() {
      return MIDletBridge.getCurrentMIDlet();
   }

   public static Display display() {
      return Display.getDisplay(midlet());
   }

   // The current Displayable once every queued event (setCurrent, keys, repaints) has been handled.
   public static Displayable current() {
      flush();
      return display().getCurrent();
   }

   // Waits until the event thread has handled everything queued so far; don't call it from the event thread.
   public static void flush() {
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      // Without a MIDlet display there is nothing to wait for.
      if (access == null || access.getDisplayAccess() == null) return;
      final CountDownLatch done = new CountDownLatch(1);
      // callSerially runs after the events queued before it, so the latch opening means they are
      // done. Called on the event thread, this would wait on itself and fail after 10 s.
      access.getDisplayAccess().getDisplay().callSerially(new Runnable() {
         public void run() {
            done.countDown();
         }
      });
      try {
         if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("event thread is stuck");
      } catch (InterruptedException e) {
         // Keeps the interrupt visible to the caller; flush then returns without waiting.
         Thread.currentThread().interrupt();
      }
   }

   // Key codes as the device sends them: Canvas.KEY_NUM0..9, -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys.
   public static void press(int keyCode) {
      // Flushed, so the key's effects are visible when this returns.
      displayAccess().keyPressed(keyCode);
      flush();
   }

   public static void release(int keyCode) {
      displayAccess().keyReleased(keyCode);
      flush();
   }

   public static void tap(int keyCode) {
      press(keyCode);
      release(keyCode);
   }

   private static DisplayAccess displayAccess() {
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      if (access == null || access.getDisplayAccess() == null) throw new IllegalStateException("no MIDlet display");
      return access.getDisplayAccess();
   }

   // What the emulator's screen shows after the last repaint (null before any paint).
   public static J2SEMutableImage screen() {
      flush();
      return (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
   }

   public static void saveScreen(File png) throws IOException {
      ImageIO.write((java.awt.image.RenderedImage) screen().getImage(), "png", png);
   }

   private static List<String> args(String... args) {
      return new ArrayList<String>(Arrays.asList(args));
   }

   // As in org.microemu.app.Headless, with a fallback when no MIDlet runs yet.
   private static final class HeadlessContext implements EmulatorContext {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
         return displayComponent;
      }

      public InputMethod getDeviceInputMethod() {
         return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
         return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
         return fontManager;
      }

      public InputStream getResourceAsStream(String name) {
         MIDlet midlet = MIDletBridge.getCurrentMIDlet();
         // Before any MIDlet runs, resources load through Emulator's class from the test class
         // path.
         return (midlet != null ? midlet.getClass() : Emulator.class).getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
         platformRequest = url;
         // false tells the MIDlet it need not exit; the URL is only recorded.
         return false;
      }
   }
}
