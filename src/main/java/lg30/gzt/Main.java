/*
 * Picks a run mode from the arguments and from Core.hasData: --build runs Builder with a silent
 * progress sink and sends its log to standard output, --cli patches from a source folder in the
 * console, and with no arguments either the patcher window or the builder window opens. The
 * builder window does the work on a background thread and passes every progress and log update
 * back to the Swing event thread.
 */
package lg30.gzt;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Point d'entree :
 *  --build dossier sortie              : construit le patcher depuis le dossier des images
 *  --cli dossier sortie [--noverify]   : patcher console
 *  sans argument                       : interface graphique (patcher si le .jar contient
 *                                        des donnees de patch, sinon constructeur)
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        // Both flags need the two arguments that follow them.
        if (args.length >= 1 && args.length < 3 && (args[0].equals("--build") || args[0].equals("--cli"))) {
            System.err.println("Usage : --build <dossier des images> <dossier de sortie>\n"
                    + "        --cli <fichier .cue> <dossier de sortie> [--noverify]");
            System.exit(1);
        }
        // The two arguments after the flag are the images folder and the output folder.
        if (args.length >= 1 && args[0].equals("--build")) {
            Builder.run(new File(args[1]), new File(args[2]), new Core.Progress() {
                @Override public void set(double f, String m) {}
            }, new Builder.Log() {
                @Override public void line(String s) {
                    System.out.println(s);
                }
            });
            return;
        }
        if (args.length >= 1 && args[0].equals("--cli")) {
            // Exit status 2 means no patch data; status 1 means a usage error above, or that
            // Core.checkSizes returned a message about the source.
            if (!Core.hasData()) {
                System.err.println("Ce .jar ne contient pas de données de patch.");
                System.exit(2);
            }
            final Core.Source src = Core.findSource(new File(args[1]));
            final String err = Core.checkSizes(src);
            if (err != null) {
                System.err.println(err);
                System.exit(1);
            }
            // A one-element array lets the anonymous listener update the last printed percentage.
            final int[] last = {-1};
            // Verification is on unless the fourth argument is exactly --noverify.
            final File out = Core.build(src, new File(args[2]), args.length <= 3 || !args[3].equals("--noverify"), new Core.Progress() {
                @Override public void set(double f, String m) {
                    final int p = (int) (f * 100);
                    // Prints only multiples of 5, each one only once: a fraction of 0.37 prints
                    // nothing, and 0.40 prints 40 a single time.
                    if (p != last[0] && p % 5 == 0) {
                        last[0] = p;
                        System.out.println(p + " % " + m);
                    }
                }
            });
            System.out.println("Créé : " + out);
            return;
        }
        if (Core.hasData()) {
            Gui.start();
        } else {
            buildMode();
        }
    }

    /** Interface du constructeur : construit le patcher a partir des images USA et USA-FR. */
    private static void buildMode() {
        // All window setup runs on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                final JFrame f = new JFrame("Constructeur du patcher Ground Zero Texas FR");
                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                final JTextArea log = new JTextArea(18, 80);
                log.setEditable(false);
                log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
                // The bar spans 0 to 1000, so a progress fraction of 0.25 shows as 250.
                final JProgressBar bar = new JProgressBar(0, 1000);
                bar.setStringPainted(true);
                final JButton go = new JButton("Choisir un autre dossier (images USA et USA-FR)");
                f.setLayout(new BorderLayout(8, 8));
                ((JComponent) f.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                f.add(go, BorderLayout.NORTH);
                f.add(new JScrollPane(log), BorderLayout.CENTER);
                f.add(bar, BorderLayout.SOUTH);
                final File defaultDir = new File(System.getProperty("user.home"), "Desktop/Ground Zero Texas USA FR");
                // One-element holders let the anonymous classes use values set after they are
                // created: launch is assigned just below, and chosen is filled by the chooser or
                // by the automatic start.
                final Runnable[] launch = new Runnable[1];
                final File[] chosen = {null};
                launch[0] = new Runnable() {
                    @Override public void run() {
                        final File folder = chosen[0];
                        // The button stays disabled during the build so that a second build cannot
                        // start on top of it; both the success path and the error path enable it
                        // again.
                        go.setEnabled(false);
                        // The build runs off the event thread so the window keeps repainting; its
                        // output goes to a fixed subfolder of the chosen folder.
                        new Thread(new Runnable() {
                            @Override public void run() {
                                try {
                                    final File out = new File(folder, "Patcher_genere");
                                    Builder.run(folder, out, new Core.Progress() {
                                        @Override public void set(final double f, final String m) {
                                            // This callback runs on the worker thread, so Swing
                                            // components are changed only through invokeLater.
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override public void run() {
                                                    bar.setValue((int) (f * 1000));
                                                    bar.setString(m);
                                                }
                                            });
                                        }
                                    }, new Builder.Log() {
                                        @Override public void line(final String s) {
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override public void run() {
                                                    log.append(s + "\n");
                                                }
                                            });
                                        }
                                    });
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override public void run() {
                                            log.append("\nTERMINÉ.\n");
                                            go.setEnabled(true);
                                            // The dialog shows the path of the zip expected in the
                                            // output folder.
                                            JOptionPane.showMessageDialog(f,
                                                "Le patcher est prêt.\n\nZip à publier :\n"
                                                + new File(out, "Ground_Zero_Texas_FR_Patcher.zip")
                                                + "\n\n(il contient seulement le .jar et le README.txt)",
                                                "Terminé", JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                } catch (final Exception e) {
                                    // Any exception is added to the log and shown in an error
                                    // dialog; String.valueOf prints a null message as text instead
                                    // of failing.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override public void run() {
                                            log.append("\nERREUR : " + e + "\n");
                                            go.setEnabled(true);
                                            JOptionPane.showMessageDialog(f, String.valueOf(e.getMessage()), "Erreur",
                                                JOptionPane.ERROR_MESSAGE);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                };
                go.addActionListener(new ActionListener() {
                    @Override public void actionPerformed(ActionEvent e) {
                        // The chooser opens in the default folder if it exists, otherwise in the
                        // home directory.
                        final JFileChooser ch = new JFileChooser(defaultDir.isDirectory() ? defaultDir
                                : new File(System.getProperty("user.home")));
                        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        ch.setDialogTitle("Dossier contenant les images USA et USA-FR");
                        // Cancelling the chooser leaves everything as it was.
                        if (ch.showOpenDialog(f) != JFileChooser.APPROVE_OPTION) return;
                        chosen[0] = ch.getSelectedFile();
                        launch[0].run();
                    }
                });
                f.pack();
                f.setLocationRelativeTo(null);
                f.setVisible(true);
                // When both expected .cue files are in the default folder, the build starts at
                // once, without a click.
                if (new File(defaultDir, "Ground Zero Texas (USA) (Disc 1).cue").isFile()
                        && new File(defaultDir, "Ground Zero Texas (USA-FR) (Disc 2).cue").isFile()) {
                    log.setText("Dossier trouvé : " + defaultDir + "\nConstruction du patcher en cours (quelques minutes)…\n\n");
                    chosen[0] = defaultDir;
                    launch[0].run();
                } else {
                    log.setText("Dossier « Ground Zero Texas USA FR » introuvable sur le Bureau : choisissez-le avec le bouton.\n");
                }
            }
        });
    }
}
