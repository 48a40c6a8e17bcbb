/*
 * Stores an image as a JPA entity in the images table, keyed by an md5 string. The content lives
 * either as Base64 text in the inhalt column or, when ConfigApplication.imgDir is set, as a file
 * named md5.extension in a subfolder named by the first two characters of that file name. Both
 * setInhalt overloads set md5 first and then write the file only if it is absent, falling back to
 * the column when writing fails. getInhalt reads the file back as Base64 and otherwise returns the
 * column, and getBufferedImage rasterizes that content by extension. The extension must be set
 * before content is stored, because it is part of the file path.
 */
package daten.database;

import daten.tools.ENCRYPT;
import daten.tools.xml.XMLnode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceException;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.components.Msg;
import letto.config.ConfigApplication;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Image.findMd5 compares with LIKE, so a parameter containing % or _ can match more than one row.
 */
@Entity
@Table(name = "images")
@NamedQueries({
	@NamedQuery(name = "Image.findAll", query = "SELECT i FROM Image i")
    , @NamedQuery(name = "Image.findMd5", query = "SELECT i FROM Image i where i.md5 like :md5")
})

public class Image implements Serializable {
    private static final long serialVersionUID = 1L;

    // The key is not generated; it comes from calcMD5, setInhalt, the XML attribute or setMd5, and
    // stays "" until one of these runs.
    @Id
    @Column(length = 100, unique = true, nullable = false)
    private String md5 = "";
    private long idUser;

    // Holds Base64 text; it stays empty when setInhalt succeeds in writing the content to disk.
    @Basic(fetch = FetchType.LAZY)
    @Lob
    private String inhalt = "";

    // The extension selects the decoder in getBufferedImage and forms part of the file name, so
    // changing it after storing content points getFile at a different file.
    @Column(length = 10)
    private String extension = "";

    @OneToMany(mappedBy = "image")
    private List<MoodleFile> moodleFiles = new ArrayList<>();

    // Only the server revision is persisted, in column revNr; revNrLocal is transient and is set
    // only by the XML constructor or its setter.
    @Column(name = "revNr")
    private int revNrServer;

    @Transient
    private int revNrLocal;

    @Lob
    private String javascript = "";

    public Image() {
    }

    // Reads the attributes md5, ext, idUser, revLoc and revSer and ignores other names; a
    // non-numeric idUser, revLoc or revSer makes parseLong or parseInt throw
    // NumberFormatException.
    public Image(MoodleFile parent, Node n) {
        moodleFiles.add(parent);
        // Alle Attribute auslesen.
        NamedNodeMap attr_list = n.getAttributes();
        for (int i = 0; i < attr_list.getLength(); i++) {
            if (attr_list.item(i).getNodeType() == Node.ATTRIBUTE_NODE) {
                String name = attr_list.item(i).getNodeName();
                String value = attr_list.item(i).getNodeValue();
                switch (name) {
                    case "md5":
                        md5 = value;
                        break;
                    case "ext":
                        extension = value;
                        break;
                    case "idUser":
                        idUser = Long.parseLong(value);
                        break;
                    case "revLoc":
                        revNrLocal = Integer.parseInt(value);
                        break;
                    case "revSer":
                        revNrServer = Integer.parseInt(value);
                        break;
                }
            }
        }

        // Childnodes auslesen.
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node quest = c.item(i);
            setInhalt(XMLnode.LettoImportCData(inhalt, quest, "inhalt"), true);
        }
    }

    // Copies the scalar fields only; the copy gets a new empty moodleFiles list and javascript "".
    @Override
    public Image clone() {
        Image i = new Image();
        i.extension = extension;
        i.inhalt = inhalt;
        i.revNrLocal = revNrLocal;
        i.revNrServer = revNrServer;
        i.idUser = idUser;
        i.md5 = md5;
        return i;
    }

    // Returns null when the content is shorter than two characters, when the extension is null or
    // unknown, or when decoding fails; each failure prints a message instead of throwing.
    public BufferedImage getBufferedImage() {
        byte[] img = null;
        InputStream is = null;
        BufferedImage bimage = null;
        if (getInhalt().length() < 2)
            return null;
        byte[] b = getInhalt().getBytes();
        // The MIME decoder skips line breaks, so wrapped Base64 from XML decodes as well as the
        // single-line form that getInhalt returns.
        img = Base64.getMimeDecoder().decode(b);
        is = new ByteArrayInputStream(img);
        if (this.extension == null) {
            System.out.println("Bild ist fehlerhaft!");
        } else if (this.extension.equals("jpg") || this.extension.equals("png") || this.extension.equals("bmp") || this.extension.equals("gif")) {
            try {
                bimage = ImageIO.read(is);
            } catch (IOException e) {
                System.out.println("Bild kann nicht gelesen werden!");
            } catch (java.lang.IllegalArgumentException e) {
                System.out.println("Bild ist fehlerhaft!");
            }
        } else if (this.extension.equals("svg")) {
            // SVG is rendered by Batik to a JPEG 600 pixels wide at quality 0.8, and those bytes
            // are then read back with ImageIO.
            try {
                JPEGTranscoder t = new JPEGTranscoder();
                t.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(.8));
                t.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, new Float(600));
                TranscoderInput input = new TranscoderInput(is);
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                TranscoderOutput output = new TranscoderOutput(ostream);
                try {
                    t.transcode(input, output);
                } catch (TranscoderException e) {
                    e.printStackTrace();
                    System.out.println("Transcodefehler");
                }
                is = new ByteArrayInputStream(ostream.toByteArray());
                ostream.close();
                bimage = ImageIO.read(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (this.extension.equals("pdf")) {
            // Only the first page of a PDF is rendered; the document is closed in finally even if
            // rendering throws.
            try {
                PDDocument document = PDDocument.load(is);
                try {
                    PDPage page = (PDPage) document.getDocumentCatalog().getAllPages().get(0);
                    bimage = page.convertToImage();
                } finally {
                    document.close();
                }
            } catch (IOException e) {
                System.out.println("PDF Parser kann die Datei nicht parsen! Inhalt:" + inhalt);
            }
        } else {
            System.out.println("Dateityp unbekannt!");
        }
        return bimage;
    }

    // Hashes the inhalt text, that is the Base64 string, not the decoded bytes.
    public void calcMD5() {
        md5 = ENCRYPT.md5(inhalt);
    }

    // Without imgDir the bytes become Base64 in inhalt and md5 is the hash of that text; with
    // imgDir, md5 is the hash of the raw bytes and names the file.
    public void setInhalt(byte[] fileContent) {
        setExtension(extension);
        if (ConfigApplication.imgDir == null) {
            Msg.err("Bild konnte nicht am Filesystem abgelgt werden!", "");
            String img = Base64.getEncoder().encodeToString(fileContent);
            inhalt = img;
            calcMD5();
        } else {
            md5 = ENCRYPT.md5(fileContent);
            java.io.File imgFile = this.getFile();
            // An existing file with the same name is taken to hold the same content and is not
            // overwritten.
            if (imgFile.exists()) {
                // Nichts tun, da bereits existiert!
            } else {
                try {
                    Files.write(this.getFilePath(), fileContent);
                } catch (IOException e1) {
                    Msg.err("Bild konnte nicht am Filesystem abgelgt werden!", "");
                    String img = Base64.getEncoder().encodeToString(fileContent);
                    inhalt = img;
                    calcMD5();
                }
            }
        }
    }

    // Expects Base64 text; a null or empty value leaves the object unchanged, and saveToDisk false
    // keeps the content in the column even when imgDir is set.
    public void setInhalt(String inhalt, boolean saveToDisk) {
        if (inhalt == null || inhalt.isEmpty())
            return;
        setExtension(extension);
        if (ConfigApplication.imgDir == null || !saveToDisk) {
            // Bild am Server oder parallel am Server!
            this.inhalt = inhalt;
            calcMD5();
        } else {
            //Bild am Filesystem Speichern
            md5 = ENCRYPT.md5(inhalt);
            java.io.File imgFile = this.getFile();
            if (imgFile.exists()) {
                // Nichts zu tun, da Datei bereits existiert
            } else {
                // In this branch inhalt is left as it was, so later reads depend on getInhalt
                // finding the file.
                byte[] b = inhalt.getBytes();
                byte[] file = Base64.getMimeDecoder().decode(b);
                try {
                    Files.write(this.getFilePath(), file);
                } catch (IOException e) {
                    this.inhalt = inhalt;
                    calcMD5();
                }
            }

        }
    }

    // Looks up a Question through the query Question.findMd5 using this image's md5; returns null
    // when no EntityManager is available or nothing matches, and the first result when several
    // match.
    public Question searchMD5() {
        EntityManager em;
        try {
            em = LettoDatabase.em();
        } catch (SQLException e) {
            return null;
        }
        try {
            Question sel = (Question) em.createNamedQuery("Question.findMd5")
                .setParameter("md5", getMd5())
                .getSingleResult();
            return sel;
        } catch (NoResultException e) {
            return null;
        } catch (NonUniqueResultException e) {
            List<Question> questions = em.createNamedQuery("Question.findMd5", Question.class)
                .setParameter("md5", getMd5())
                .getResultList();
            return questions.get(0);
        }
    }

    // Merges in its own transaction: a RuntimeException rolls back an active transaction and is
    // rethrown, and a null EntityManager throws SQLException with code NoConnection.
    public boolean update(EntityManager em) throws PersistenceException, SQLException {
        if (em == null)
            throw new SQLException(SQLException.NoConnection);
        EntityTransaction utx = em.getTransaction();
        utx.begin();
        try {
            em.merge(this);
            utx.commit();
        } catch (RuntimeException e) {
            if (utx.isActive())
                utx.rollback();
            throw e;
        }
        return true;
    }

    // The file takes precedence over the column; the file bytes are returned as single-line
    // Base64, and the column is returned when imgDir is null, the file is missing or reading
    // fails.
    public String getInhalt() {
        if (ConfigApplication.imgDir == null) {
            return inhalt;
        }
        // getFile goes through getFileDirectory, which creates the two-character subfolder as a
        // side effect even for a read.
        java.io.File imgFile = this.getFile();

        if (!imgFile.exists()) {
            return inhalt;
        }

        byte[] fileContent;
        try {
            fileContent = Files.readAllBytes(this.getFilePath());
            return Base64.getEncoder().encodeToString(fileContent);
        } catch (IOException e) {
            return inhalt;
        }
    }

    // The greedy pattern takes the text after the last dot and lowercases it, e.g. "Foto.Scan.JPG"
    // gives "jpg"; "bild" or "bild." has no match and gives "none".
    public void setExtensionFromName(String name) {
        Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(name);
        if (m.find()) {
            this.extension = m.toMatchResult().group(1).toLowerCase();
        } else {
            System.out.println("Extension von " + name + " kann nicht gefunden werden!");
            this.extension = "none";
        }
    }

    @Override
    public String toString() {
        return "Image[md5=" + md5 + ", idUser=" + idUser + ", extension=" + extension + "]";
    }

    // E.g. md5 "ab12cd" and extension "png" give "ab12cd.png", stored in subfolder "ab".
    public String getFileName() {
        return getMd5() + "." + getExtension();
    }

    // substring(0, 2) throws when the file name is shorter than two characters, which happens when
    // md5 and extension are both empty (name "."); a failure to create the folder is swallowed and
    // the path is returned anyway.
    public java.io.File getFileDirectory() {
        String name = getFileName();
        String subFolder = singlePathElement(name.substring(0, 2));
        java.io.File path = new java.io.File(ConfigApplication.imgDir, subFolder);
        try {
            if (!path.exists())
                Files.createDirectory(path.toPath());
        } catch (Exception e) {
        }
        return path;
    }

    public Path getFilePath() {
        return Paths.get(getFile().getAbsolutePath());
    }

    public java.io.File getFile() {
        java.io.File filePath = getFileDirectory();
        return new java.io.File(filePath, singlePathElement(getFileName()));
    }

    // Rejects empty names, "." and "..", and any name that File.getName would shorten because it
    // contains a separator, so each part stays one directory level; it throws
    // IllegalArgumentException otherwise.
    private static String singlePathElement(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || !new java.io.File(name).getName().equals(name))
            throw new IllegalArgumentException("Ungültiger Dateiname: " + name);
        return name;
    }

    // Returns "" when imageFiles is null; imageFiles is joined with no separator of its own, so
    // "/img/" with "ab12cd.png" gives "/img/ab/ab12cd.png".
    public String getWebPath() {
        if (ConfigApplication.imageFiles == null)
            return "";
        String imgPath = ConfigApplication.imageFiles;
        String name = getFileName();
        String subFolder = name.substring(0, 2);
        name = imgPath + subFolder + "/" + name;
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public List<MoodleFile> getMoodleFiles() {
        return moodleFiles;
    }

    public void setMoodleFiles(List<MoodleFile> moodleFiles) {
        this.moodleFiles = moodleFiles;
    }

    public int getRevNrServer() {
        return revNrServer;
    }

    public void setRevNrServer(int revNrServer) {
        this.revNrServer = revNrServer;
    }

    public int getRevNrLocal() {
        return revNrLocal;
    }

    public void setRevNrLocal(int revNrLocal) {
        this.revNrLocal = revNrLocal;
    }

    public String getJavascript() {
        return javascript;
    }

    public void setJavascript(String javascript) {
        this.javascript = javascript;
    }

}
