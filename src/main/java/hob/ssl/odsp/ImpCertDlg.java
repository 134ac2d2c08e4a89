package hob.ssl.odsp;

import crypto.ssl.ByteSegment;
import crypto.ssl.CertificateData;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Dialog showing one certificate with a text to the user and one button per caption.
 * The button pressed writes result[0]: the first 1 (yes), the second 0 (no), the third -42;
 * closing the window leaves result[0] as it is.
 */

public class ImpCertDlg extends Dialog
{
  /* result[0] written by each button, by position */
  private static final int[] BUTTON_RESULTS = {1, 0, -42};

  /**
   * @param par the parent frame
   * @param swi the program's dialog context
   * @param caption the window title
   * @param info the text to the user, above the certificate
   * @param err shown instead of the certificate when it cannot be read
   * @param disType 0 shows subject, issuer, serial number and validity; else the whole
   *        certificate
   * @param cert the certificate (its DER in Cer.p[0])
   * @param buttons the button captions
   * @param result receives the answer
   */
  public ImpCertDlg(Frame par, SwitchTo swi, String caption, String info, String err, int disType,
                    CertificateData cert, String[] buttons, int[] result)
  {
    super(par, caption);
    String text;
    try {
      ByteSegment s = cert.Cer.p[0];
      X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(s.b, s.o, s.l));
      text = (disType != 0) ? x.toString()
          : "Subject: " + x.getSubjectX500Principal() + "\nIssuer: " + x.getIssuerX500Principal()
            + "\nSerial number: " + x.getSerialNumber().toString(16)
            + "\nValid from: " + x.getNotBefore() + "\nValid to: " + x.getNotAfter();
    } catch (Exception ex) {
      text = err;
    }
    add(new Label(info), BorderLayout.NORTH);
    TextArea ta = new TextArea(text, 8, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
    ta.setEditable(false);
    add(ta, BorderLayout.CENTER);
    Panel pb = new Panel(new FlowLayout());
    for (int i = 0; i < buttons.length; i++) {
      Button b = new Button(buttons[i]);
      int v = (i < BUTTON_RESULTS.length) ? BUTTON_RESULTS[i] : 0;
      b.addActionListener(e -> { result[0] = v; dispose(); });
      pb.add(b);
    }
    add(pb, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { dispose(); }
    });
    pack();
    setLocationRelativeTo(par);
  }
}
