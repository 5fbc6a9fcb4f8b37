/*
 * Tests two tmc jobs against an in-memory platform by registering entity types and remote service
 * stubs, saving records, and then driving the code under test. The submit validator test runs
 * "submit" twice over the same two bills, with the strategy service stub answering from the shared
 * answer map. The receipt test saves a PDF receipt and a PNG receipt through the file service and
 * stubs the receipt lookup. It then prints through the voucher print plug-in's custom data loader
 * and checks the rows and image sizes that come back.
 */
package kd.bos.ext.tmc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Path;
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
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.*;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TmcJobsTest {
    /**
     * Reply of the strategy service stub, keyed by bill id; each test may fill or clear it before
     * invoking the operation.
     */
    Map<Long, Object> answer = new HashMap<>();

    /**
     * Builds and saves a record from alternating name/value arguments, for example ("fileflag",
     * true, "uploadfilename", path); an odd argument count makes kv[i + 1] throw. It is saved
     * before returning because callers read its id right away.
     */
    static DynamicObject obj(MainEntityType t, Object... kv) {
        DynamicObject o = new DynamicObject(t);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    void j18StrategyErrors() {
        MainEntityType t = new MainEntityType("ifm_transbill");
        EntityMetadataCache.register(t);
        Map<String, Object> op = new HashMap<>();
        op.put("key", "submit");
        // Submit runs InnerStrategyValidator, the class whose effect the assertions below check.
        op.put("validators", Collections.singletonList(InnerStrategyValidator.class.getName()));
        EntityMetadataCache.registerOperation("ifm_transbill", op);
        List<Object> seen = new ArrayList<>();
        DispatchServiceHelper.register("tmc", "am", "acctstrategyctrService",
                (m, a) -> seen.add(m + " " + a[1] + " " + ((DynamicObject[]) a[0]).length) ? answer : null);
        DynamicObject[] bills = {obj(t), obj(t)};
        // Only the second bill gets an error; the -1 key belongs to no bill in the batch, so the
        // message assertion below passes only if that entry is left out of the result.
        answer.put(bills[1].getLong("id"), "no strategy");
        answer.put(-1L, "not in batch");
        OperationResult r = new OperationServiceImpl().localInvokeOperation("submit", bills, OperateOption.create());
        assertFalse(r.isSuccess());
        assertEquals("no strategy", r.getMessage());
        // The stub was called with the validateInnerAcctStrategy method, the submit key and both
        // bills in one call.
        assertEquals("validateInnerAcctStrategy submit 2", seen.get(0));
        // With an empty reply the same bills must now submit successfully.
        answer.clear();
        assertTrue(new OperationServiceImpl().localInvokeOperation("submit", bills, OperateOption.create()).isSuccess());
    }

    @Test
    void j19ReceiptImages(@TempDir Path dir) throws Exception {
        // Points the file service at the JUnit temporary folder, so uploads land there and are
        // removed after the test.
        System.setProperty("fileservice.root", dir.toString());
        MainEntityType bt = new MainEntityType("bos_entityobject"), gl = new MainEntityType("gl_voucher"),
                rt = new MainEntityType("bei_elecreceipt");
        bt.addProperty("number");
        // The voucher's source bill type is a reference whose number (for example cas_paybill) the
        // print path reads.
        gl.addProperty("sourcebill").addReference("sourcebilltype", bt);
        rt.addProperty("billno", "uploadfilename", "fileflag");

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Two 100 by 100 point pages, each with a filled 40 by 40 square in the middle.
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(new PDRectangle(100, 100));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.addRect(30, 30, 40, 40);
                    cs.fill();
                }
            }
            doc.save(pdf);
        }
        BufferedImage png = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = png.createGraphics();
        // First fills the whole 60 by 60 image with the default paint, then draws a 20 by 20 dark
        // grey square at its centre.
        g.fillRect(0, 0, 60, 60);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(20, 20, 20, 20);
        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
        ImageIO.write(png, "png", pngOut);

        // Insertion order is kept, so the receipt service reports the receipts in the order they
        // are added here.
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(obj(rt, "fileflag", true, "uploadfilename", upload("r1.pdf", pdf)).getLong("id"));
        ids.add(obj(rt, "fileflag", true, "uploadfilename", upload("r2.png", pngOut)).getLong("id"));
        // an image receipt whose file is gone: its download fails, the print goes on
        ids.add(obj(rt, "fileflag", true, "uploadfilename", "/bei/lost.png").getLong("id"));
        // A receipt with fileflag false and no file; the first row's text is expected to name its
        // id in brackets.
        long noFile = obj(rt, "fileflag", false).getLong("id");
        ids.add(noFile);
        // Flagged as having a file, but with no upload name.
        ids.add(obj(rt, "fileflag", true).getLong("id"));
        long voucher = obj(gl, "sourcebilltype", obj(bt, "number", "cas_paybill")).getLong("id");
        // The stub ignores its arguments and maps only this voucher to the receipt ids, so any
        // other voucher finds no receipts.
        DispatchServiceHelper.register("tmc", "bei", "viewreceipt", (m, a) -> Collections.singletonMap(voucher, ids));

        List<DataRowSet> rows = print(voucher, "EleReceipt");
        // Five receipts are listed, but four rows are expected.
        assertEquals(4, rows.size());
        Field text = rows.get(0).getField("png");
        assertTrue(text instanceof TextField && text.getValue().toString().contains("[" + noFile + "]"));
        // both pages of the PDF (250 px each) stay, one under the other
        int[] widths = {125, 30}, heights = {400, 30};
        for (int i = 0; i < 2; i++) {
            Field f = rows.get(i + 1).getField("png");
            BufferedImage img = ImageIO.read(new File((String) f.getValue()));
            assertTrue(f instanceof ImageField && img.getWidth() < widths[i] && img.getHeight() < heights[i]);
            // Only the PDF image must be taller than 250 px, which fits its two pages lying one
            // under the other.
            assertTrue(i == 1 || img.getHeight() > 250);
        }
        // another data set, a voucher without receipts: no rows
        assertEquals(0, print(voucher, "Other").size());
        // A voucher whose source bill type number is "x", which is also absent from the stub's
        // map.
        assertEquals(0, print(obj(gl, "sourcebilltype", obj(bt, "number", "x")).getLong("id"), "EleReceipt").size());
        // A voucher with no source bill type at all.
        assertEquals(0, print(obj(gl).getLong("id"), "EleReceipt").size());
    }

    static String upload(String name, ByteArrayOutputStream data) {
        // Stores the bytes under /bei/<name> and returns the path the service gives back, which
        // the caller saves as the receipt's uploadfilename.
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/bei/" + name, new ByteArrayInputStream(data.toByteArray())));
    }

    static List<DataRowSet> print(long voucher, String ds) {
        // The main row carries only the voucher id, wrapped in a Field, for the plug-in to look
        // up.
        DataRowSet main = new DataRowSet();
        main.put("id", new Field(voucher));
        // Data set name ds with the single field "png"; the plug-in's rows are read back from the
        // event after loadCustomData returns.
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource(ds, Collections.singletonList("png"), main));
        new RecPayToVoucherPrintNew().loadCustomData(evt);
        return evt.getCustomDataRows();
    }
}
