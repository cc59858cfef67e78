/*
 * Drives the SAML demo window through its buttons against the shared demo server. Each test builds
 * and shows a fresh AuthenticatedServiceFrame on the Swing event thread and flattens its component
 * tree into a list. It then clicks buttons by label and reads text areas by their order in that
 * list, and the window is disposed after each test. The tests check that a service call is refused
 * without a token and accepted after a token is fetched. They also check that it is still refused
 * when the token request used a wrong password.
 */
package com.ixretia.demos.saml;

import static org.junit.Assert.assertTrue;

import com.ixretia.demos.DemoServer;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticatedServiceFrameTest {

    private AuthenticatedServiceFrame frame;
    /**
     * Filled once per test by collect, in depth-first order; click and area search only this list,
     * so components added to the window later are not seen.
     */
    private final List<Component> components = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        DemoServer.start();
    }

    @Before
    public void showWindow() throws Exception {
        // invokeAndWait builds the frame on the event thread and returns only when done, so frame
        // is set before collect reads its content pane.
        SwingUtilities.invokeAndWait(() -> {
            frame = new AuthenticatedServiceFrame();
            frame.setVisible(true);
        });
        collect(frame.getContentPane());
    }

    @After
    public void closeWindow() {
        frame.dispose();
    }

    /**
     * Depth-first: each child is added right before its own children, so text areas are indexed in
     * the order this walk meets them.
     */
    private void collect(Container container) {
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container) {
                collect((Container) component);
            }
        }
    }

    private String click(String button) throws Exception {
        for (Component component : components) {
            if (component instanceof AbstractButton && button.equals(((AbstractButton) component).getText())) {
                // The click runs on the event thread and invokeAndWait waits for it, so output
                // printed while the click is handled is captured; the first button whose label
                // matches exactly is used.
                return DemoServer.printed(() -> SwingUtilities.invokeAndWait(((AbstractButton) component)::doClick));
            }
        }
        throw new AssertionError("no button " + button);
    }

    /**
     * The index counts text areas only; asking for more areas than exist makes get throw
     * NoSuchElementException.
     */
    private String area(int index) {
        return components.stream().filter(c -> c instanceof JTextArea).map(c -> ((JTextArea) c).getText())
            .skip(index).findFirst().get();
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(part + " not in:\n" + text, text.contains(part));
        }
    }

    @Test
    public void tokenFromCardAuthenticatesServiceCall() throws Exception {
        click("Call Service");
        assertContains(area(0), "No profile assertion received!", "AUTHENTICATED: false");

        click("Get Token");
        // Area 0 now shows the outgoing SAML request and area 1 the response; area 0 is reused by
        // the next service call.
        assertContains(area(0), "samlp:Request", "password");
        assertContains(area(1), "samlp:Response", "samlp:Success", "saml:Assertion");

        click("Call Service");
        assertContains(area(0), "signatures: 1", "X509Certificate present: true", "Signature verified: true",
            "Validy interval: <", "Issued by: CARD", "Issue Instant Time: ",
            "Contains authentication statement: true", "authentication method: "
                + "http://www.oasis-open.org/committies/security/docs/draft-sstc-core-25/password",
            "name: test", "AUTHENTICATED: true");
    }

    @Test
    public void wrongPasswordKeepsNoToken() throws Exception {
        // Every text field whose text is exactly "password" gets "wrong" instead.
        components.stream().filter(c -> c instanceof JTextField && "password".equals(((JTextField) c).getText()))
            .forEach(c -> ((JTextField) c).setText("wrong"));
        // The refusal shows up in the printed output captured from the click, while area 1 shows
        // the Sender status.
        assertContains(click("Get Token"), "The response status code value does not inform about success.");
        assertContains(area(1), "samlp:Sender");

        click("Call Service");
        assertContains(area(0), "No profile assertion received!", "AUTHENTICATED: false");
    }
}
