/*
 * Sets up two treasury scenarios on entity types built with FuncDemo.type and records saved with
 * FuncDemo.save. j18 registers a submit operation carrying InnerStrategyValidator plus an account
 * service that reports bills whose inner account has no strategy, then submits one bill of each
 * kind. j19 saves a voucher with three receipts, two of them with uploaded files, registers a
 * receipt lookup service and runs the print plugin's custom data load for that voucher, printing
 * each row it produced as an image with its pixel size or as text. upload makes the file content
 * in memory and stores it through the attachment file service.
 */
package kd.bos.ext.example;

import static kd.bos.ext.example.FuncDemo.save;
import static kd.bos.ext.example.FuncDemo.type;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;

import javax.imageio.ImageIO;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.bizrule.ifm.InnerStrategyValidator;
import kd.bos.ext.tmc.plugin.RecPayToVoucherPrintNew;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.*;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * The host's part for the treasury jobs: other apps' data and services, the submit operation with its
 * validator, and the print engine's data load.
 */
public class TmcDemo {

    public static void j18() {
        MainEntityType acct = type("ifm_inneracct", "number", "strategy"), bill = type("ifm_transbill", "billno");
        // Links the bill's inneracct field to the account type; the service below reads it through
        // the inneracct.strategy and inneracct.number paths.
        bill.addReference("inneracct", acct);
        Map<String, Object> op = new HashMap<>();
        op.put("key", "submit");
        op.put("validators", Collections.singletonList(InnerStrategyValidator.class.getName()));
        EntityMetadataCache.registerOperation("ifm_transbill", op);
        // the account app: an error for each bill whose inner account has no strategy
        DispatchServiceHelper.register("tmc", "am", "acctstrategyctrService", (m, a) -> {
            // Keyed by bill id and holding only failing bills; TB-001, whose account has strategy
            // S1, gets no entry.
            Map<Long, String> errors = new HashMap<>();
            for (DynamicObject b : (DynamicObject[]) a[0]) {
                if (b.getString("inneracct.strategy") == null) {
                    errors.put(b.getLong("id"), b.getString("billno") + ": account " + b.getString("inneracct.number") + " has no strategy");
                }
            }
            return errors;
        });
        // TB-001's account is saved with strategy S1 and TB-002's without one, so the service
        // reports only TB-002.
        DynamicObject[] bills = {save(bill, "billno", "TB-001", "inneracct", save(acct, "number", "IA-01", "strategy", "S1")),
                save(bill, "billno", "TB-002", "inneracct", save(acct, "number", "IA-02"))};
        OperationResult r = new OperationServiceImpl().localInvokeOperation("submit", bills, OperateOption.create());
        System.out.println("submit TB-001 (IA-01, strategy S1) and TB-002 (IA-02, none), validator InnerStrategyValidator");
        System.out.println("  success=" + r.isSuccess() + ", message=" + r.getMessage());
    }

    public static void j19() {
        MainEntityType bt = type("bos_entityobject", "number"), gl = type("gl_voucher", "sourcebill"),
                rt = type("bei_elecreceipt", "billno", "uploadfilename", "fileflag", "voucher");
        gl.addReference("sourcebilltype", bt);
        // The voucher's source bill type is a bos_entityobject numbered cas_paybill; the voucher
        // id is what the receipts point to and what the print row carries.
        long voucher = save(gl, "sourcebilltype", save(bt, "number", "cas_paybill")).getLong("id");
        save(rt, "billno", "R1", "voucher", voucher, "fileflag", true, "uploadfilename", upload("r1.pdf", false));
        save(rt, "billno", "R2", "voucher", voucher, "fileflag", true, "uploadfilename", upload("r2.png", true));
        // R3 has fileflag false and no upload; its id is kept only to label it in the printed
        // header.
        long noFile = save(rt, "billno", "R3", "voucher", voucher, "fileflag", false).getLong("id");
        // the receipt app: the receipts of each voucher
        DispatchServiceHelper.register("tmc", "bei", "viewreceipt", (m, a) -> {
            Map<Long, Set<Long>> map = new HashMap<>();
            // a[1] is the set of voucher ids; each receipt found adds its id to that voucher's
            // TreeSet, so ids come back ascending, and a voucher with no receipts gets no key. The
            // (Long) cast requires each voucher id to be a Long.
            for (Object v : (Set<?>) a[1]) {
                for (DynamicObject r : QueryServiceHelper.query("bei_elecreceipt", "id", new QFilter[]{new QFilter("voucher", "=", v)})) {
                    map.computeIfAbsent((Long) v, k -> new TreeSet<>()).add(r.getLong("id"));
                }
            }
            return map;
        });
        // The main data row holds only the voucher id, under id.
        DataRowSet main = new DataRowSet();
        main.put("id", new Field(voucher));
        // The data source EleReceipt declares the single field png, under which each produced row
        // is read back below.
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource("EleReceipt", Collections.singletonList("png"), main));
        new RecPayToVoucherPrintNew().loadCustomData(evt);
        System.out.println("print voucher " + voucher + ": R1 PDF 100x100 pt, R2 PNG 60x60 px, R3 [" + noFile + "] no file");
        try {
            for (DataRowSet row : evt.getCustomDataRows()) {
                Field f = row.getField("png");
                // Only ImageField values are read as file paths; any other field prints as text,
                // and so does a file ImageIO cannot decode, since read then returns null.
                BufferedImage img = f instanceof ImageField ? ImageIO.read(new File((String) f.getValue())) : null;
                System.out.println(img == null ? "  text  " + f.getValue()
                        : "  image " + f.getValue() + " (" + img.getWidth() + "x" + img.getHeight() + " px)");
            }
        } catch (IOException e) {
            // Rethrown unchecked because j19 runs as a Runnable, which cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    // a dark square on white, as a PNG image or a one-page PDF
    private static String upload(String name, boolean image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (image) {
                // A 60x60 RGB image; the first fill uses the starting colour, then a 20x20 dark
                // grey square is drawn at 20,20.
                BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.fillRect(0, 0, 60, 60);
                g.setColor(Color.DARK_GRAY);
                g.fillRect(20, 20, 20, 20);
                ImageIO.write(img, "png", out);
            } else {
                try (PDDocument doc = new PDDocument()) {
                    // A 100x100 point page with a filled 40x40 square at 30,30, the size j19's
                    // header calls 100x100 pt.
                    PDPage page = new PDPage(new PDRectangle(100, 100));
                    doc.addPage(page);
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        cs.addRect(30, 30, 40, 40);
                        cs.fill();
                    }
                    doc.save(out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The string the upload returns is what callers store in uploadfilename, so each receipt
        // refers to its file through it.
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/bei/" + name, new ByteArrayInputStream(out.toByteArray())));
    }
}
