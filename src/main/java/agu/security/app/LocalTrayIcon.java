/*
 * Puts an icon in the system tray that opens an information dialog with the running version and
 * driver prerequisites. startTrayIcon builds the icon from a bundled image and attaches one
 * listener for action events and another for mouse presses, and both show the same dialog. Nothing
 * is shown when the tray is unsupported or the OS name contains LINUX.
 */
package agu.security.app;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

public class LocalTrayIcon {

    private final static String IMAGE = "/resources/sapiens.png";

    /**
     * Acts as both the action listener and the mouse listener; among mouse events only
     * mousePressed is overridden, so a press of any button shows the dialog.
     */
    private static class MessageListener extends MouseAdapter implements ActionListener, MouseListener {
        public void showMessage() {
            // A null parent makes the modal dialog independent of any window and centers it on the
            // screen.
            JOptionPane.showMessageDialog(null,
                    "Assinador Sapiens Versão "+SmartCardSignerApp.VERSAO_SOFTWARE+" em execução. Para o adequado\n"+
                    "funcionamento deste software é necessária a prévia e correta\n"+
                    "instalação dos drivers do dispositivo criptográfico (token)\n e da cadeia de certificados informada pelo DTI/AGU.",
                    "Assinador Sapiens Versão "+SmartCardSignerApp.VERSAO_SOFTWARE,
                    JOptionPane.INFORMATION_MESSAGE);

        }
        @Override
        public void actionPerformed(ActionEvent e) {
            showMessage();
        }
        @Override
        public void mousePressed(MouseEvent e) {
            showMessage();
        }
    }

    public static void startTrayIcon() {

        // Upper-casing makes the check case-insensitive, so "Linux" also matches.
        String os = System.getProperty("os.name").toUpperCase();

        if (SystemTray.isSupported() && !os.contains("LINUX")) {

            SystemTray tray = SystemTray.getSystemTray();
            Image image = Toolkit.getDefaultToolkit().getImage(SmartCardSignerApp.class.getResource(IMAGE));
            TrayIcon trayIcon = new TrayIcon(image, "Assinador Sapiens "+SmartCardSignerApp.VERSAO_SOFTWARE);
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(new MessageListener());
            trayIcon.addMouseListener(new MessageListener());

            // If the tray rejects the icon, the AWTException is dropped and the application runs
            // without an icon.
            try {
                tray.add(trayIcon);
            } catch(AWTException e) {
            }

        }

    }

}
