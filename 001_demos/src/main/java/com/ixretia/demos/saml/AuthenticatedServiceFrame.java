/*
 * Swing client for the SAML demo: the user fetches an authentication assertion from a card service
 * with a username and password, then calls the authenticated service with that assertion attached.
 * "Get Token" builds a SAML request holding an authentication query, displays it, sends it to the
 * card URL and, on a successful response, keeps the first returned assertion in the profile field.
 * "Call Service" looks up a proxy for the service URL, attaches the profile to each call's
 * context, and displays the service's report and verification result. The request and response XML
 * are pretty-printed after control bytes are replaced. The profile field is the only state the two
 * buttons share, so the token has to be fetched first for the service call to carry an assertion.
 */
package com.ixretia.demos.saml;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.wasp.Context;
import org.idoox.webservice.client.WebServiceHelper;
import org.idoox.webservice.client.WebServiceLookup;
import org.ixretia.card.CardHelper;
import org.ixretia.card.saml.SAMLConstants;
import org.ixretia.card.saml.encoding.header.CurrentProfile;
import org.ixretia.card.saml.encoding.header.OutputSAMLProfile;
import org.ixretia.card.saml.structure.NameIdentifier;
import org.ixretia.card.saml.structure.Subject;
import org.ixretia.card.saml.structure.SubjectConfirmation;
import org.ixretia.card.saml.structure.SubjectContent;
import org.ixretia.card.saml.structure.rpc.AuthenticationQuery;
import org.ixretia.card.saml.structure.rpc.SAMLRequest;
import org.ixretia.card.saml.structure.rpc.SAMLResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthenticatedServiceFrame extends JFrame {

    /**
     * Holds the assertion from the last successful Get Token; it is reset to null at the start of
     * each attempt and read by Call Service.
     */
    private OutputSAMLProfile profile;

    /** Creates new form */
    public AuthenticatedServiceFrame() {
        initComponents ();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds a GridBagLayout form with labels in column 0, text fields in column 1 and buttons
        // in column 2; rows 0 to 3 hold the two URLs and the credentials, row 4 stays empty, rows
        // 5 and 6 hold the request caption and area, and rows 7 and 8 hold the response caption
        // and area.
        jTextField1 = new JTextField ();
        jButton1 = new JButton ();
        jTextField2 = new JTextField ();
        jButton2 = new JButton ();
        jScrollPane1 = new JScrollPane ();
        jTextArea1 = new JTextArea ();
        jScrollPane2 = new JScrollPane ();
        jTextArea2 = new JTextArea ();
        jLabel1 = new JLabel ();
        jLabel2 = new JLabel ();
        jLabel3 = new JLabel ();
        jLabel4 = new JLabel ();
        jLabel5 = new JLabel ();
        jLabel6 = new JLabel ();
        jTextField3 = new JTextField ();
        jTextField4 = new JTextField ();
        getContentPane ( ).setLayout (new GridBagLayout ());
        // Closing the window ends the whole JVM through exitForm.
        addWindowListener (new WindowAdapter () {
            public void windowClosing (WindowEvent evt) {
                exitForm (evt);
            }
        }
                          );
        // Default card URL on the local host at port 6060; it is read only when Get Token is
        // pressed, so edits made before that take effect.
        jTextField1.setText ("http://localhost:6060/waspcard/samlrpc/");
        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            // A weightx of 1.0 lets the URL field take the extra width, while the button in column
            // 2 keeps its preferred size.
            gridBagConstraints1.weightx = 1.0;
            getContentPane ( ).add (jTextField1, gridBagConstraints1);

        }
        jButton1.setText ("Get Token");
        jButton1.setMinimumSize (new Dimension(81, 21));
        // The button is preferred at 120x21 but can shrink to 81x21 when space is tight.
        jButton1.setPreferredSize (new Dimension(120, 21));
        jButton1.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                jButton1ActionPerformed (evt);
            }
        }
                                   );

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 2;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.EAST;
            getContentPane ( ).add (jButton1, gridBagConstraints1);

        }
        jTextField2.setText ("http://localhost:6060/SAMLSSO/");
        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.weightx = 1.0;
            getContentPane ( ).add (jTextField2, gridBagConstraints1);

        }
        jButton2.setText ("Call Service");
        jButton2.setMinimumSize (new Dimension(81, 21));
        jButton2.setPreferredSize (new Dimension(120, 21));
        jButton2.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                jButton2ActionPerformed (evt);
            }
        }
                                   );

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 2;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.EAST;
            getContentPane ( ).add (jButton2, gridBagConstraints1);

        }
        jScrollPane1.setPreferredSize (new Dimension(300, 200));
        jScrollPane1.setViewportView (jTextArea1);

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 6;
            // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the area spans all three
            // columns; weights of 100 give both text areas most of any extra space.
            gridBagConstraints1.gridwidth = 0;
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.weightx = 100.0;
            gridBagConstraints1.weighty = 100.0;
            getContentPane ( ).add (jScrollPane1, gridBagConstraints1);

        }
        jScrollPane2.setPreferredSize (new Dimension(300, 200));
        jScrollPane2.setViewportView (jTextArea2);

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 8;
            gridBagConstraints1.gridwidth = 0;
            // A gridheight of 0 (REMAINDER) also makes this area the last row of the grid.
            gridBagConstraints1.gridheight = 0;
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.weightx = 100.0;
            gridBagConstraints1.weighty = 100.0;
            getContentPane ( ).add (jScrollPane2, gridBagConstraints1);

        }
        jLabel1.setText ("WASP Card URL:");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jLabel1, gridBagConstraints1);

        }
        jLabel2.setText ("SAML Response:");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 7;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jLabel2, gridBagConstraints1);

        }
        jLabel3.setText ("Service URL:");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jLabel3, gridBagConstraints1);

        }
        jLabel4.setText ("SAMLRequest:");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 5;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jLabel4, gridBagConstraints1);

        }
        jLabel5.setText ("Username:");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 2;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jLabel5, gridBagConstraints1);

        }
        jLabel6.setText ("Password:");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 3;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jLabel6, gridBagConstraints1);

        }
        // Default credentials are prefilled so that Get Token can be pressed at once.
        jTextField3.setText ("test");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.gridy = 2;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jTextField3, gridBagConstraints1);

        }
        jTextField4.setText ("password");

        {
            GridBagConstraints gridBagConstraints1;
            gridBagConstraints1 = new GridBagConstraints ();
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.gridy = 3;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.insets = new Insets (5, 5, 5, 5);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            getContentPane ( ).add (jTextField4, gridBagConstraints1);

        }
        // pack sizes the frame to the components' preferred sizes, for example 300x200 for each
        // scroll pane.
        pack ();
    }

    /**
     * Makes two remote calls and sets the outgoing profile before each one; jTextArea1 first
     * receives the report, and then the AUTHENTICATED line is appended to it.
     */
    private void jButton2ActionPerformed (ActionEvent evt) {
        try {
            // The lookup object is obtained from the WASP context by its class name and then cast.
            WebServiceLookup lookup = (WebServiceLookup)Context.getInstance("org.idoox.webservice.client.WebServiceLookup");
            // Builds a proxy that implements the local interface for the URL in the service field.
            AuthenticatedServiceProxy ass = (AuthenticatedServiceProxy) lookup.lookup(jTextField2.getText(), AuthenticatedServiceProxy.class);
            // set SAML profile for call
            CurrentProfile.setOut(profile, WebServiceHelper.getCallContext(ass));
            String authInfo = ass.getAuthInfo();
            // The caption above the first area changes from the request caption to the call
            // result, because that area is reused.
            jLabel4.setText("Authentication Info:");
            jTextArea1.setText(authInfo);
            // Verify SAML profile
            CurrentProfile.setOut(profile, WebServiceHelper.getCallContext(ass));
            boolean authenticated = ass.verifySAMLProfile();
            jTextArea1.append("\n\nAUTHENTICATED: " + authenticated);
        } catch( Exception e) {
            e.printStackTrace();
            jLabel4.setText("Authentication Info:");
            jTextArea1.setText(e.toString());
        }
    }

    /**
     * Errors from fetching the token go to the response area, not to the request area.
     */
    private void jButton1ActionPerformed (ActionEvent evt) {
        try {
            getSAMLProfile();
        } catch( Exception e) {
            e.printStackTrace();
            jLabel2.setText("SAML Response:");
            jTextArea2.setText(e.toString());
        }
    }

    /** Exit the Application */
    final void exitForm (WindowEvent evt) {
        // Exits with status 0 whenever the window is closed.
        System.exit (0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main (String args[]) {
        new AuthenticatedServiceFrame ( ).show ( );
    }

  

    /**
     * Re-parses an XML string and serializes it again as indented UTF-8 (the third OutputFormat
     * argument is true); any parse error goes up to the calling button handler.
     */
    private String beautify(String xml) throws Exception
    {
        BaseMarkupSerializer serializer = new XMLSerializer (new OutputFormat ("xml","UTF-8", true));
        StringWriter w = new StringWriter ();
        serializer.setOutputCharStream (w);
        serializer.serialize (getDocument(xml));
        w.flush ();
        // Closing a StringWriter has no effect, so toString still returns the full text
        // afterwards.
        w.close ();
        return w.toString ();
    }

    /**
     * Parses without namespace awareness or validation; the string is encoded to UTF-8 bytes and
     * passed through BadCharFilter before parsing.
     */
    private Document getDocument (String xml)
    throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        dbf.setValidating(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(new BadCharFilter(new ByteArrayInputStream (xml.getBytes("UTF-8"))));
    }


    /** Replaces control characters in the stream with '?'. */
    private static class BadCharFilter extends FilterInputStream
    {
        public BadCharFilter( InputStream is )
        {
            super(is);
        }

        /**
         * Maps any value below 32 (space) to '?' (63), so 10 (LF), 13 (CR) and 9 (tab) all become
         * 63; values from 32 upward pass unchanged.
         */
        public int filter( int c )
        {
            if ( c < ' ' )
                c = '?';
            return (c);
        }

        public int read() throws IOException
        {
            int c = super.read();
            // A negative value is the end-of-stream marker -1 and is returned unfiltered.
            if ( c < 0 )
                return (c);
            return filter(c);
        }

        public int read(byte[] b) throws IOException
        {
            // Delegates to the three-argument read so that array reads are filtered too.
            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            int c = super.read(b, off, len);
            // c is the number of bytes read; at end of stream it is -1, so the loop runs zero
            // times. Masking with 0xff turns each signed byte into 0..255, so bytes 128..255, such
            // as UTF-8 multibyte parts, compare as large and stay unchanged.
            for ( int i = off; i < off+c; i++ )
                b[i] = (byte)filter(b[i] & 0xff);
            return (c);
        }
    }

    /**
     * Builds an authentication query for the entered user, displays it, sends it to the card URL,
     * displays the response and keeps the first assertion when the status reports success.
     */
    private void getSAMLProfile() throws Exception
    {
        // a failed request leaves no token from an earlier one
        profile = null;
        String cardURL = jTextField1.getText();
        String username = jTextField3.getText();
        String password = jTextField4.getText();
        // passwordType is fixed to "plain", so only the second branch runs and the raw password is
        // Base64-encoded as the confirmation data.
        String passwordType = "plain";

        // The name identifier is built with a null security domain.
        String securityDomain = null;

        String[] confMethods = new String[1];
        String confData = null;
        if (passwordType.equalsIgnoreCase("SHA1")) {
            confMethods[0] = SAMLConstants.CONFIRM_METHOD_PASSWORD_SHA1;
            // In the SHA1 branch the confirmation data is the Base64 form of the password's SHA-1
            // digest.
            confData = new String(CardHelper.toBase64(CardHelper.toSHA1(password)));

        } else if ( passwordType.equalsIgnoreCase("plain") ) {
            confMethods[0] = SAMLConstants.CONFIRM_METHOD_PASSWORD;
            confData = new String(CardHelper.toBase64(password));
        }

        System.out.println("Constructing SAML request ...");
        SAMLRequest request = new SAMLRequest();
                                // Asks the authority to answer with an AuthenticationStatement.
                                request.setRespondWiths( new String[] { "AuthenticationStatement" } );
                                AuthenticationQuery query = new AuthenticationQuery();
                                // The query's confirmation method is the same one placed in the
                                // subject confirmation below.
                                query.setConfirmationMethod(confMethods[0]);
                                // set user info
                                Subject subject = new Subject();
                                SubjectContent subjCntnt = new SubjectContent();
                                subjCntnt.setNameIdentifier(new NameIdentifier( username, securityDomain ));
                                SubjectConfirmation conf = new SubjectConfirmation();
                                conf.setConfirmationMethods(confMethods);
                                conf.setSubjectConfirmationData(confData);
                                subjCntnt.setSubjectConfirmation(conf);
                                // The subject carries exactly one content, with the user's name
                                // identifier and the password confirmation.
                                SubjectContent[] contents = new SubjectContent[ 1 ];
                                contents[ 0 ] = subjCntnt;
                                subject.setSubjectContents(contents);
                                query.setSubject(subject);
                                request.setAuthenticationQuery(query);

                                jLabel4.setText("SAML Request:");
                                // The request is displayed before sending, so it stays visible
                                // even when send throws.
                                jTextArea1.setText(beautify(CardHelper.toXML(request)));
                                System.out.println("Sending SAML request ... and receving response ...");
                                SAMLResponse response = CardHelper.send(cardURL, request, false);
                                jLabel2.setText("SAML Response:");
                                jTextArea2.setText(beautify(CardHelper.toXML(response)));

                                // Only a successful status stores an assertion; otherwise profile
                                // stays null and the failure is only printed to the console.
                                if (CardHelper.isSuccessful(response ))
                                {
                                    // Only the first DOM assertion is kept; any further ones in
                                    // the response are ignored.
                                    Element assertion = response.getDomAssertions()[0];
                                    // Set assertion created by SAML authority
                                    profile = new OutputSAMLProfile();
                                    profile.addDOMAssertion(assertion);
                                } else
                                {
                                    System.out.println();
                                    System.out.println("The response status code value does not inform about success.");
                                    System.out.println("Test FAILED!");
                                }

    }
    // Variables declaration
    private JTextField jTextField1;
    private JButton jButton1;
    private JTextField jTextField2;
    private JButton jButton2;
    private JScrollPane jScrollPane1;
    /**
     * Shared area: it shows the SAML request after Get Token and the service report after Call
     * Service.
     */
    private JTextArea jTextArea1;
    private JScrollPane jScrollPane2;
    /**
     * Shows the pretty-printed SAML response, or the exception text when Get Token fails.
     */
    private JTextArea jTextArea2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    /**
     * Caption whose text switches between "SAML Request:" and "Authentication Info:" to match what
     * jTextArea1 currently shows.
     */
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JTextField jTextField3;
    private JTextField jTextField4;
    // End of variables declaration

}
