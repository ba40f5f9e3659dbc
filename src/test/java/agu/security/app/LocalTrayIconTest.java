package agu.security.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * Needs a display with a system tray (.ci/run starts Xvfb and trayer). The icon is shown on any OS
 * but Linux, so the test names another OS once the toolkit is up.
 */
public class LocalTrayIconTest {

    @Test
    public void iconOpensTheInformationDialog() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless() && SystemTray.isSupported());
        new JLabel("toolkit and fonts loaded").getPreferredSize();

        LocalTrayIcon.startTrayIcon();
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);

        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            LocalTrayIcon.startTrayIcon();
        } finally {
            System.setProperty("os.name", os);
        }
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        assertEquals("Assinador Sapiens 1.3", icon.getToolTip());

        // The dialog is modal, so its listener runs on a thread of its own.
        new Thread(() -> icon.getActionListeners()[0].actionPerformed(new ActionEvent(icon, 0, ""))).start();
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof Dialog && window.isVisible())
                    dialog = (Dialog) window;
        }
        assertEquals("Assinador Sapiens Versão 1.3", dialog.getTitle());
        dialog.dispose();
        SystemTray.getSystemTray().remove(icon);
    }

}
