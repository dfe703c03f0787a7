import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Shows itself on construction; getPin and isCanceled block the calling thread until the user
 * presses enter or closes the window.
 */
class PinWindow extends Frame {
    private static final String WINDOWTITLE = "PIN";
    private static final String PINPROMPT = "Please enter your PIN and press enter";

    private TextField pinField;
    private ActionListener textfieldActionListener;

    private boolean userInputReceived = false;
    private boolean canceled = true;

    private String pin = "";

    public PinWindow() {
        super(WINDOWTITLE);
        setLayout(new BorderLayout());
        add(new Label(PINPROMPT), BorderLayout.NORTH);
        pinField = new TextField();

        // This listener is also the lock and wait/notify monitor for both handlers and the
        // waiters, so it must be set before the window becomes visible.
        textfieldActionListener = getActionListener();
        addWindowListener(getWindowListener());
        pinField.addActionListener(textfieldActionListener);
        pinField.setEchoChar('*');
        add(pinField, BorderLayout.CENTER);
        pack();

        // Center the window on the screen
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screen = tk.getScreenSize();
        Rectangle pos = getBounds();
        // For example, a 1920-wide screen and a 300-wide window give x = 960 - 150 = 810.
        pos.x = screen.width / 2 - pos.width / 2;
        pos.y = screen.height / 2 - pos.height / 2;
        setBounds(pos);

        this.setVisible(true);
    }

    private ActionListener getActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The fields are written under the same lock the waiter holds, so their new values
                // are visible once wait returns.
                synchronized(textfieldActionListener) {
                    canceled = false;
                    userInputReceived = true;
                    pin = pinField.getText();
                    textfieldActionListener.notifyAll();
                    dispose();
                }
            }
        };
    }


    private WindowListener getWindowListener() {
        return new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                synchronized(textfieldActionListener) {
                    canceled = true;
                    userInputReceived = true;
                    textfieldActionListener.notifyAll();
                    dispose();
                }
            }
        };
    }

    /**
     * Returns the pin number.  This method will block until the user enters a pin number
     * or closes the window.
     *
     * @return The user supplied pin.  An empty string is possible if the user did not
     *         enter any data or closed the window.
     */
    public String getPin() {
        waitOnListener();
        return pin;
    }

    private void waitOnListener() {
        synchronized(textfieldActionListener) {
            // The flag is checked under the lock, so a caller arriving after the user already
            // answered returns at once instead of waiting for a notify that already happened.
            while(!userInputReceived) {
                try {
                    textfieldActionListener.wait();
                } catch(InterruptedException e) {
                    System.out.println("InterruptedException - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true if the user closed the window.  This method will block until the user
     * enters a pin number or closes the window.
     *
     * @return True if the user closed the window without entering a pin.
     */
    public boolean isCanceled() {
        waitOnListener();
        return canceled;
    }
}
