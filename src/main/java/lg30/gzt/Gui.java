/*
 * Builds and runs the Swing window of a disc-image patcher, and hands the real work to Core.
 * start() schedules build() on the event thread, where build() lays out a header and several
 * coloured Section cards and keeps references to the labels, bar, checkbox and button it must
 * update later. The user first calls choose(), which asks Core to resolve and size-check a .cue
 * file; then chooseOut(), which is optional; then create(), which runs Core.build on a worker
 * thread and sends its progress back to the event thread. The fields source, outDir, valid and
 * busy are shared by these handlers and are read and written only on the event thread. busy blocks
 * re-entry while a build runs.
 */
package lg30.gzt;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class Gui {

    /* ---- palette de l'interface ---- */
    static final Color BG      = new Color(0x1A1B26);
    /**
     * Shared palette: the custom painters and label factories below read these constants directly,
     * so changing one recolours every place that uses it.
     */
    static final Color PANEL   = new Color(0x1E1F2C);
    static final Color RED     = new Color(0xD8362F);
    static final Color ORANGE  = new Color(0xE98A2B);
    static final Color YELLOW  = new Color(0xF2B91E);
    static final Color GREEN   = new Color(0x38A84F);
    static final Color TEXT    = new Color(0xE6E6EE);
    static final Color DIM     = new Color(0x9A9BAA);
    static final Color OK      = new Color(0x4CD36A);
    static final Color BAD     = new Color(0xFF5A52);

    /**
     * The Font constructor takes an int size, so 12.5f would be cut to 12. deriveFont with the
     * float size puts back the fractional size that the labels below rely on.
     */
    static Font font(int style, float size) {
        return new Font(Font.SANS_SERIF, style, (int) size).deriveFont(style, size);
    }

    static JLabel label(String s, int style, float size, Color c) {
        JLabel l = new JLabel(s);
        l.setFont(font(style, size));
        l.setForeground(c);
        return l;
    }

    /**
     * A fixed CSS body width makes a JLabel word-wrap at that many pixels instead of growing
     * wider. The text is inserted as is, so markup inside it (such as <br> or <b>) is rendered;
     * choose() depends on this for multi-line error messages.
     */
    static String html(int width, String s) {
        return "<html><body style='width:" + width + "px'>" + s + "</body></html>";
    }

    /* ---- démarrage ---- */
    static void start() {
        // All widget creation happens on the event dispatch thread. The look and feel is set
        // before any component exists, and if setting it fails the default one is kept and the
        // window still opens.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                } catch (Exception ignored) {
                }
                new Gui().build();
            }
        });
    }

    /* ---- carte à bord coloré ---- */
    static final class Section extends JPanel {
        /**
         * Colour of both the title and the 2px outline. The card's own fill is always PANEL.
         */
        final Color color;
        /**
         * Callers add content to body, not to the Section itself. In its vertical BoxLayout, each
         * child sets alignmentX 0 so that they all line up on the left edge.
         */
        final JPanel body = new JPanel();

        Section(String title, Color color) {
            this.color = color;
            setOpaque(false);
            setLayout(new BorderLayout(0, 8));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 14));
            add(label(title, Font.BOLD, 13f, color), BorderLayout.NORTH);
            body.setOpaque(false);
            body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
            add(body, BorderLayout.CENTER);
        }

        /**
         * The rectangle starts at 1 and is 3px smaller than the component so that the 2px stroke
         * is not cut off at the right and bottom edges. The component is non-opaque, so the
         * parent's background shows through the rounded corners. A copy of the Graphics is used
         * and disposed so that the antialiasing and stroke do not carry over into the painting of
         * child components.
         */
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(PANEL);
            g.fill(new RoundRectangle2D.Float(1, 1, getWidth() - 3, getHeight() - 3, 12, 12));
            g.setColor(color);
            g.setStroke(new BasicStroke(2f));
            g.draw(new RoundRectangle2D.Float(1, 1, getWidth() - 3, getHeight() - 3, 12, 12));
            g.dispose();
        }
    }

    /* ---- gros bouton arrondi ---- */
    static final class RoundButton extends JButton {
        private final Color base;
        /**
         * Set by the mouse listener when the pointer enters or leaves. Only used to pick the
         * lighter fill.
         */
        private boolean hover;

        RoundButton(String text, Color color) {
            super(text);
            base = color;
            setFont(font(Font.BOLD, 14f));
            setForeground(Color.WHITE);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        /**
         * Content-area filling and border painting are turned off in the constructor, so this
         * rounded fill is the only background. A disabled button is grey whatever its hover state.
         * The text baseline is (height + ascent - descent) / 2; for example, height 52 with ascent
         * 14 and descent 4 gives y = 31, which centres the glyphs vertically.
         */
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color c = !isEnabled() ? new Color(0x46, 0x48, 0x52) : (hover ? base.brighter() : base);
            g.setColor(c);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
            g.setFont(getFont());
            g.setColor(isEnabled() ? Color.WHITE : new Color(0x96, 0x98, 0xA0));
            FontMetrics fm = g.getFontMetrics();
            String t = getText();
            g.drawString(t, (getWidth() - fm.stringWidth(t)) / 2,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g.dispose();
        }
    }

    /* ---- barre de progression douce ---- */
    static final class Bar extends JComponent {
        /**
         * Fill fraction, kept between 0 and 1 by set().
         */
        private double v;

        Bar() {
            setPreferredSize(new Dimension(100, 14));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 14));
        }

        /**
         * Clamps the input, so set(1.4) fills fully and set(-0.2) empties. Callers on the worker
         * side go through invokeLater, so repaint happens on the event thread.
         */
        void set(double x) {
            v = Math.max(0, Math.min(1, x));
            repaint();
        }

        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x28, 0x2A, 0x36));
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), getHeight(), getHeight()));
            if (v > 0) {
                g.setColor(GREEN);
                // The width is never less than the height, so a tiny fraction still draws a full
                // round end cap. For example, width 300 and v 0.01 would give 3px, but a 14px pill
                // is drawn. An arc equal to the height makes both ends semicircles.
                g.fill(new RoundRectangle2D.Float(0, 0, Math.max(getHeight(), (float) (getWidth() * v)),
                        getHeight(), getHeight(), getHeight()));
            }
            g.dispose();
        }
    }

    /* ---- en-tête : bannière à gauche, titre à droite ---- */
    static final class Header extends JComponent {
        /**
         * May be null when the resource failed to load. The text block is still placed to the
         * right of where the banner would be.
         */
        private final BufferedImage banner;

        Header(BufferedImage banner) {
            this.banner = banner;
            setPreferredSize(new Dimension(940, 172));
        }

        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            RoundRectangle2D.Float frame = new RoundRectangle2D.Float(1, 1, w - 3, h - 3, 14, 14);
            g.setColor(new Color(0x16, 0x16, 0x1C));
            g.fill(frame);

            // The banner height is the inner height (h - 4) and its width is three times that. At
            // the preferred 940×172 this gives 168 × 504, and the text centre is cx = 506 + (940 -
            // 2 - 504) / 2 = 723.
            int banW = (int) Math.round((h - 4) * 3.0);   // rapport 3:1
            int banH = h - 4;
            if (banner != null) {
                Shape prev = g.getClip();
                // Clipping to the rounded frame trims the banner's corners to match the frame. The
                // previous clip is restored so the text and outline drawn afterwards are not
                // clipped.
                g.setClip(frame);
                g.drawImage(banner, 2, 2, banW, banH, null);
                g.setClip(prev);
            }

            int right = banW + 2;
            int cx = right + (w - 2 - banW) / 2;          // centre du bloc texte, à droite
            g.setColor(new Color(0xB0, 0xB0, 0xBE));
            g.setFont(font(Font.BOLD, 15f));
            center(g, "MEGA-CD  \u2022  SEGA CD", cx, 36);

            g.setColor(Color.WHITE);
            g.setFont(font(Font.BOLD | Font.ITALIC, 38f));
            center(g, "TRADUCTION", cx, 80);
            center(g, "FRAN\u00c7AISE", cx, 118);

            g.setColor(YELLOW);
            g.setFont(font(Font.BOLD | Font.ITALIC, 15f));
            center(g, "PATCHER  RT42 / BLUE HARBOR CREW", cx, 152);

            // The outline is drawn last so it sits on top of the banner's edge.
            g.setColor(YELLOW);
            g.setStroke(new BasicStroke(2.5f));
            g.draw(frame);
            g.dispose();
        }

        /**
         * Centres horizontally on cx. y is the text baseline, not its top.
         */
        private static void center(Graphics2D g, String s, int cx, int y) {
            g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, y);
        }
    }

    /* ---- cases à cocher et boutons radio dessinés maison ---- */
    static final class CheckIcon implements Icon {
        /**
         * One class serves both the normal and the selected icon because paintIcon reads the
         * button's state itself. It can only be attached to an AbstractButton, since paintIcon
         * casts the component to one.
         */
        public int getIconWidth() {
            return 18;
        }

        public int getIconHeight() {
            return 18;
        }

        public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            boolean on = ((AbstractButton) c).isSelected();
            g.setColor(on ? GREEN : new Color(0x3C, 0x3E, 0x4C));
            g.fill(new RoundRectangle2D.Float(x, y, 17, 17, 5, 5));
            if (on) {
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2.2f));
                // The tick is two strokes: a short one down to (7,12), then a longer one up to
                // (13,5), inside the 17px box.
                g.drawLine(x + 4, y + 9, x + 7, y + 12);
                g.drawLine(x + 7, y + 12, x + 13, y + 5);
            }
            g.dispose();
        }
    }

    static final class RadioIcon implements Icon {
        public int getIconWidth() {
            return 18;
        }

        public int getIconHeight() {
            return 18;
        }

        public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AbstractButton b = (AbstractButton) c;
            // The ring colour follows the enabled state, and the inner dot follows the selected
            // state, so the same instance works for both icon slots.
            g.setColor(b.isEnabled() ? YELLOW : new Color(0x5A, 0x5C, 0x68));
            g.setStroke(new BasicStroke(2f));
            g.drawOval(x + 1, y + 1, 15, 15);
            if (b.isSelected()) {
                g.fillOval(x + 5, y + 5, 8, 8);
            }
            g.dispose();
        }

    }

    /* ================= construction de la fenêtre ================= */

    private static JLabel bullet(String s) {
        // Bullet line wrapped at 250px and left-aligned for the Section body's BoxLayout.
        JLabel l = label(html(250, "\u2022 " + s), Font.PLAIN, 12.5f, TEXT);
        l.setAlignmentX(0);
        return l;
    }

    private static JLabel bold(String s, Color c) {
        JLabel l = label(html(260, s), Font.BOLD, 12.5f, c);
        l.setAlignmentX(0);
        return l;
    }

    /**
     * A single space at 6pt works as a small fixed vertical spacer between BoxLayout rows.
     */
    private static JLabel gap() {
        JLabel l = new JLabel(" ");
        l.setFont(font(Font.PLAIN, 6f));
        l.setAlignmentX(0);
        return l;
    }

    private JFrame frame;
    /**
     * statusLbl shows the check result, outLbl the output folder, and progLbl the build progress.
     * choose(), chooseOut() and create() rewrite them after build().
     */
    private JLabel fileLbl, sizeLbl, statusLbl, outLbl, spaceLbl, progLbl;
    private RoundButton createBtn;
    private JCheckBox verifyBox;
    private Bar bar;

    /**
     * Non-null only after choose() has accepted an image, and in that case valid is true as well.
     * Both are reset together when the check fails.
     */
    private Core.Source source;
    /**
     * Null until an image is accepted, which sets it to the .cue's folder. chooseOut() can replace
     * it at any time when no build is running.
     */
    private File outDir;
    /**
     * busy is true from the start of create() until the worker's completion runnable runs on the
     * event thread. Each handler returns early while it is set.
     */
    private boolean valid, busy;

    /**
     * Both images are optional. A load failure, including an exception thrown for a missing
     * stream, is swallowed, so the window opens without a banner or icon.
     */
    private void build() {
        BufferedImage banner = null, icon = null;
        try (InputStream in = Core.res("/img/banner.jpg")) {
            banner = ImageIO.read(in);
        } catch (Exception ignored) {
        }
        try (InputStream in = Core.res("/img/icon.png")) {
            icon = ImageIO.read(in);
        } catch (Exception ignored) {
        }

        frame = new JFrame("Ground Zero Texas FR \u2013 Blue Harbor Crew \u2013 Patcher");
        if (icon != null) {
            frame.setIconImage(icon);
        }
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));

        // One constraints object is reused for every row of the root grid, with only gridy and
        // insets changed. fill BOTH and weightx 1 stretch each row to the full width, and weighty
        // 0 gives no row any extra height.
        GridBagConstraints g = new GridBagConstraints();
        g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(0, 0, 10, 0);
        g.gridx = 0;
        g.weightx = 1;

        g.gridy = 0;
        g.weighty = 0;
        root.add(new Header(banner), g);

        /* 1 — sélection de l'image source */
        Section s1 = new Section("1. S\u00c9LECTION DE L'IMAGE OFFICIELLE", RED);
        JPanel row = new JPanel(new BorderLayout(18, 0));
        row.setOpaque(false);
        row.setAlignmentX(0);

        RoundButton pick = new RoundButton("Choisir le .cue de Ground Zero Texas (USA)", RED);
        pick.setPreferredSize(new Dimension(330, 66));
        pick.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choose();
            }
        });

        // Three label/value pairs. fileLbl, sizeLbl and statusLbl fill the value column and are
        // updated by choose().
        JPanel info = new JPanel(new GridLayout(3, 2, 8, 6));
        info.setOpaque(false);
        fileLbl = label("\u2013", Font.PLAIN, 12.5f, TEXT);
        sizeLbl = label("\u2013", Font.PLAIN, 12.5f, TEXT);
        statusLbl = label("aucune image choisie", Font.PLAIN, 12.5f, DIM);
        info.add(label("Fichier s\u00e9lectionn\u00e9 :", Font.BOLD, 12.5f, TEXT));
        info.add(fileLbl);
        info.add(label("Taille :", Font.BOLD, 12.5f, TEXT));
        info.add(sizeLbl);
        info.add(label("Statut :", Font.BOLD, 12.5f, TEXT));
        info.add(statusLbl);

        row.add(pick, BorderLayout.WEST);
        row.add(info, BorderLayout.CENTER);
        s1.body.add(row);

        g.gridy = 1;
        root.add(s1, g);

        /* 2 — ce qui a été fait */
        Section s2 = new Section("2. CE QUI A \u00c9T\u00c9 FAIT", ORANGE);
        s2.body.add(bold("Sous-titrage int\u00e9gral des cin\u00e9matiques :", ORANGE));
        s2.body.add(bullet("86 s\u00e9quences vid\u00e9o sous-titr\u00e9es sur les deux CD"));
        s2.body.add(bullet("Environ 30 minutes de s\u00e9quences traduites"));
        s2.body.add(bullet("Voix originales conserv\u00e9es"));
        s2.body.add(gap());
        s2.body.add(bold("Traduction du jeu :", ORANGE));
        s2.body.add(bullet("Menus, options et sprites contenant du texte"));
        s2.body.add(bullet("\u00c9cran de pause, changement de disque"));
        s2.body.add(bullet("Messages syst\u00e8me et erreurs"));
        s2.body.add(bullet("Police adapt\u00e9e aux accents fran\u00e7ais"));
        s2.body.add(bullet("\u00c9cran d'introduction tagu\u00e9 par l'\u00e9quipe"));

        /* 3 — version à créer */
        Section s3 = new Section("3. VERSION \u00c0 CR\u00c9ER", YELLOW);
        s3.body.add(bold("Zone de jeu", Color.WHITE));
        s3.body.add(gap());
        // The group holds a single button, which is created selected, so the region choice is
        // fixed.
        ButtonGroup bg = new ButtonGroup();
        JRadioButton us = radio("\u00c9tats-Unis \u2013 NTSC 60 Hz", true);
        bg.add(us);
        s3.body.add(us);
        s3.body.add(gap());
        JLabel ntsc = label(html(240, "Cette version est bas\u00e9e sur l'image am\u00e9ricaine (USA) et reste en NTSC 60 Hz."),
                Font.PLAIN, 12f, DIM);
        ntsc.setAlignmentX(0);
        s3.body.add(ntsc);

        /* 4 — création */
        Section s4 = new Section("4. CR\u00c9ATION", GREEN);
        createBtn = new RoundButton("\u25b6  CR\u00c9ER MON JEU", GREEN);
        createBtn.setPreferredSize(new Dimension(240, 52));
        createBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        createBtn.setAlignmentX(0);
        // Starts disabled. Only choose() enables it, once an image passes the checks, and create()
        // disables it again while working.
        createBtn.setEnabled(false);
        createBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                create();
            }
        });
        s4.body.add(createBtn);
        s4.body.add(gap());
        bar = new Bar();
        bar.setAlignmentX(0);
        s4.body.add(bar);
        progLbl = label("Pr\u00eat", Font.PLAIN, 12f, DIM);
        progLbl.setAlignmentX(0);
        s4.body.add(progLbl);
        verifyBox = new JCheckBox("V\u00e9rifier les fichiers cr\u00e9\u00e9s (SHA-1)", true);
        styleCheck(verifyBox);
        s4.body.add(verifyBox);
        s4.body.add(gap());
        JLabel pathTitle = label("Dossier de sortie :", Font.BOLD, 12f, TEXT);
        pathTitle.setAlignmentX(0);
        s4.body.add(pathTitle);
        outLbl = label("\u2013", Font.PLAIN, 11.5f, DIM);
        outLbl.setAlignmentX(0);
        s4.body.add(outLbl);
        RoundButton change = new RoundButton("Changer le dossier\u2026", new Color(0x46, 0x48, 0x5A));
        change.setFont(font(Font.PLAIN, 12.5f));
        change.setPreferredSize(new Dimension(190, 30));
        change.setMaximumSize(new Dimension(190, 30));
        change.setAlignmentX(0);
        change.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseOut();
            }
        });
        s4.body.add(change);
        // If Core cannot compute the estimate, a dash is shown instead and the window still
        // builds.
        String sizeStr;
        try {
            sizeStr = Core.human(Core.estimatedBytes());
        } catch (Exception e) {
            sizeStr = "\u2013";
        }
        spaceLbl = label(html(230, "Espace n\u00e9cessaire : environ " + sizeStr
                + ". Un nouveau dossier est cr\u00e9\u00e9 ; l'image officielle n'est jamais modifi\u00e9e."),
                Font.PLAIN, 11.5f, DIM);
        spaceLbl.setAlignmentX(0);
        s4.body.add(spaceLbl);

        // GridLayout gives the three cards equal widths and heights, whatever their content.
        JPanel three = new JPanel(new GridLayout(1, 3, 10, 0));
        three.setOpaque(false);
        three.add(s2);
        three.add(s3);
        three.add(s4);
        g.gridy = 2;
        root.add(three, g);

        /* bas : compatibilité et informations */
        Section sv = new Section("VERSION ET COMPATIBILIT\u00c9", RED);
        sv.body.add(label(html(400, "<b style='color:#f0b429'>Version USA (v1.0)</b> \u2013 Le patch part de l'image am\u00e9ricaine en 2 CD (NTSC 60 Hz). Les voix originales sont conserv\u00e9es. Sur \u00e9mulateur, utilisez le BIOS Mega-CD de la zone USA."),
                Font.PLAIN, 12f, DIM));
        Section si = new Section("INFORMATIONS", RED);
        si.body.add(label(html(250, "Ground Zero Texas \u2013 Sega Mega-CD / Sega CD<br>Traduction et sous-titrage : RT42 / Blue Harbor Crew<br>Aucun jeu commercial n'est fourni : il faut votre propre image USA."),
                Font.PLAIN, 12f, DIM));
        JPanel two = new JPanel(new GridBagLayout());
        two.setOpaque(false);
        // weightx 2 against 1 gives the compatibility card two thirds of the extra width. weighty
        // 1 makes both cards take the full row height.
        GridBagConstraints t = new GridBagConstraints();
        t.fill = GridBagConstraints.BOTH;
        t.weighty = 1;
        t.gridy = 0;
        t.gridx = 0;
        t.weightx = 2;
        t.insets = new Insets(0, 0, 0, 10);
        two.add(sv, t);
        t.gridx = 1;
        t.weightx = 1;
        t.insets = new Insets(0, 0, 0, 0);
        two.add(si, t);
        g.gridy = 3;
        g.insets = new Insets(0, 0, 6, 0);
        root.add(two, g);

        /* pied de page */
        JPanel foot = new JPanel(new BorderLayout());
        foot.setOpaque(false);
        foot.add(label("v1.0.0 \u2013 traduction fran\u00e7aise compl\u00e8te", Font.PLAIN, 12f, DIM), BorderLayout.WEST);
        foot.add(label("BLUE HARBOR CREW", Font.BOLD, 13f, YELLOW), BorderLayout.EAST);
        g.gridy = 4;
        g.insets = new Insets(2, 4, 0, 4);
        root.add(foot, g);

        // The window is packed first, then the packed size becomes the minimum, so it cannot be
        // shrunk below what the layout needs.
        frame.setContentPane(root);
        frame.pack();
        frame.setMinimumSize(frame.getSize());
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * The same RadioIcon class serves as both normal and selected icon, because it paints the dot
     * from isSelected().
     */
    private static JRadioButton radio(String text, boolean selected) {
        JRadioButton r = new JRadioButton(text, selected);
        r.setOpaque(false);
        r.setForeground(TEXT);
        r.setFont(font(Font.PLAIN, 13f));
        r.setIcon(new RadioIcon());
        r.setSelectedIcon(new RadioIcon());
        r.setFocusPainted(false);
        r.setAlignmentX(0);
        return r;
    }

    /**
     * Replaces both icon states with CheckIcon, which draws the tick itself from the selection
     * state.
     */
    private static void styleCheck(JCheckBox c) {
        c.setOpaque(false);
        c.setForeground(TEXT);
        c.setFont(font(Font.PLAIN, 12.5f));
        c.setFocusPainted(false);
        c.setIcon(new CheckIcon());
        c.setSelectedIcon(new CheckIcon());
        c.setAlignmentX(0);
    }

    /**
     * Status text goes through html() so long messages wrap at 250px instead of widening the
     * window.
     */
    private void setStatus(String s, Color c) {
        statusLbl.setText(html(250, s));
        statusLbl.setForeground(c);
    }

    /**
     * While a build runs this does nothing, so the source cannot change underneath the worker.
     * getFile() returns null when the dialog is cancelled, and in that case every field keeps its
     * previous value.
     */
    private void choose() {
        if (busy) {
            return;
        }
        FileDialog fd = new FileDialog(frame, "Choisir le .cue de Ground Zero Texas (USA)", FileDialog.LOAD);
        fd.setFilenameFilter(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The lower-case comparison accepts .cue, .CUE and mixed-case extensions.
                return name.toLowerCase().endsWith(".cue");
            }
        });
        fd.setVisible(true);
        if (fd.getFile() == null) {
            return;
        }
        File chosen = new File(fd.getDirectory(), fd.getFile());
        try {
            // If findSource or checkSizes throws, the catch branch clears the selection. If
            // checkSizes returns a non-null string, that string is the rejection message. In both
            // cases the file and size labels are still filled, so the user can see what was
            // picked.
            Core.Source s = Core.findSource(chosen);
            String err = Core.checkSizes(s);
            fileLbl.setText(s.bin[1][0].getName().replace("(Disc 1) ", ""));
            sizeLbl.setText(Core.human(s.totalSize()) + " (2 CD, 4 pistes)");
            if (err != null) {
                valid = false;
                source = null;
                setStatus(err, BAD);
            } else {
                valid = true;
                source = s;
                setStatus("reconnu \u2714", OK);
                // An existing output folder that is still a directory is kept when another image
                // is picked. Otherwise the output defaults to the folder holding the .cue.
                if (outDir == null || !outDir.isDirectory()) {
                    outDir = chosen.getAbsoluteFile().getParentFile();
                }
                outLbl.setText(html(230, outDir.getAbsolutePath()));
            }
        } catch (Exception e) {
            valid = false;
            source = null;
            fileLbl.setText(chosen.getName());
            sizeLbl.setText("\u2013");
            // The status label is HTML, so newlines in the message are turned into <br> to keep
            // its line breaks.
            setStatus(e.getMessage().replace("\n", "<br>"), BAD);
        }
        // The create button follows the outcome: enabled only for an accepted image and when no
        // build is running.
        createBtn.setEnabled(valid && !busy);
        // Re-packing lets the window grow to fit longer file names or messages.
        frame.pack();
    }

    private void chooseOut() {
        if (busy) {
            return;
        }
        // A null outDir makes the chooser open in its default directory. Cancelling leaves outDir
        // unchanged. The choice does not affect valid, so the create button state stays as it is.
        JFileChooser fc = new JFileChooser(outDir);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Dossier de sortie");
        if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            outDir = fc.getSelectedFile();
            outLbl.setText(html(230, outDir.getAbsolutePath()));
            frame.pack();
        }
    }

    /**
     * The guard repeats the button's enabled state, so a stray action event cannot start a second
     * build or a build without an accepted source.
     */
    private void create() {
        if (busy || !valid || source == null) {
            return;
        }
        busy = true;
        createBtn.setEnabled(false);
        bar.set(0);
        progLbl.setText("D\u00e9marrage\u2026");
        progLbl.setForeground(DIM);

        // The source, folder and checkbox value are copied before the thread starts, so the worker
        // uses the values that were current at the click.
        final Core.Source src = source;
        final File out = outDir;
        final boolean verify = verifyBox.isSelected();
        // Core.build runs off the event thread so the window keeps painting during the build. The
        // thread is not a daemon, so closing happens through EXIT_ON_CLOSE rather than by the JVM
        // waiting for it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final File dir = Core.build(src, out, verify, new Core.Progress() {
                        // This is called on the worker thread. Each update is posted with
                        // invokeLater because Swing components may only be touched on the event
                        // thread.
                        public void set(final double f, final String msg) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    bar.set(f);
                                    progLbl.setText(html(230, msg));
                                }
                            });
                        }
                    });
                    // Success is handled on the event thread after any progress updates already
                    // queued. busy is cleared here, not in the worker, so the flag is only ever
                    // changed on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            bar.set(1);
                            progLbl.setText("Termin\u00e9 \u2714");
                            progLbl.setForeground(OK);
                            busy = false;
                            createBtn.setEnabled(true);
                            JOptionPane.showMessageDialog(frame,
                                    "Votre version fran\u00e7aise est pr\u00eate :\n" + dir.getAbsolutePath()
                                            + "\n\nChargez le .cue du CD 1 dans votre \u00e9mulateur.",
                                    "Termin\u00e9", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                } catch (final Exception ex) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progLbl.setText("\u00c9chec");
                            progLbl.setForeground(BAD);
                            busy = false;
                            // valid is still what it was when the build started, because choose()
                            // returns early while busy is set. The button is re-enabled so the
                            // user can try again.
                            createBtn.setEnabled(valid);
                            // Some exceptions carry no message, so toString() is used as a
                            // fallback and the dialog always shows the exception class.
                            JOptionPane.showMessageDialog(frame,
                                    ex.getMessage() == null ? ex.toString() : ex.getMessage(),
                                    "Erreur", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        }, "creation").start();
    }
}
