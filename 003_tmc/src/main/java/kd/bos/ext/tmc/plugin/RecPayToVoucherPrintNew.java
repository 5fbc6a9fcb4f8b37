/*
 * Fills the print dataset named EleReceipt with the electronic receipt images linked to the
 * voucher whose id is in the main row. loadCustomData asks a remote service for the voucher's
 * receipt ids, loads those receipts, and lets getReceiptUrl sort each one: a receipt without a
 * file becomes a text row, otherwise its path joins a PDF list or an image list.
 * fillCurrentPathList downloads each PDF to a per-thread temp file, renders it to one PNG with
 * pdfToPng, crops the white margins with receiptImageProcess and uploads the result.
 * fillImagePathList does the same for images without rendering. Each uploaded path becomes an
 * ImageField row under the first query field.
 */
package kd.bos.ext.tmc.plugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * description: 凭证打印插件, 打印凭证关联的电子回单图片
 */
public class RecPayToVoucherPrintNew extends AbstractPrintPlugin {
    private static final Log logger = LogFactory.getLog(RecPayToVoucherPrintNew.class);

    /**
     * 实体编码-电子回单.
     */
    private static final String ENTITY_RECEIPT = "bei_elecreceipt";

    /**
     * 实体编码-凭证.
     */
    private static final String VOUCHER = "gl_voucher";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();

        /*
         凭证打印模板使用——只需取主单pk为凭证pk.
         */
        Long voucherPk = (Long) mainDataRow.getField("id").getValue();
        // Other datasets get only what the superclass call loaded; the voucher is read only to
        // check that its source bill type has a number.
        if ("EleReceipt".equals(dataSource.getDsName())) {
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(VOUCHER,
                    "id, sourcebilltype, sourcebill",
                    new QFilter[]{new QFilter("id", "=", voucherPk)});
            // 源单类型
            DynamicObject sourceBillType = voucher.getDynamicObject("sourcebilltype");
            String voucherSource = sourceBillType == null ? null : sourceBillType.getString("number");
            // A missing or empty source bill type number stops loading, so the dataset gets no rows.
            if (StringUtils.isEmpty(voucherSource)) {
                logger.error("凭证" + voucherPk + "源单类型为空。");
                return;
            }

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            List<String> queryField = dataSource.getQueryField();
            // The first query field names the single column that every added row fills, text or
            // image, so with no query fields nothing is added.
            if (!queryField.isEmpty()) {
                // 从电子回单子数据集中获取值, 电子回单图片标记.
                String pngField = queryField.get(0);
                // 获取凭证关联的电子回单
                Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("tmc", "bei",
                        "viewreceipt", "getReceiptIdByIds",
                        new Object[]{VOUCHER, new HashSet<>(Collections.singletonList(voucherPk))});
                // The service is given a one-element id set, so the map is looked up only under
                // this voucher's id. The same warning is logged when the voucher is missing from
                // the map and when none of its receipt ids loads.
                String errMessage = ResManager.loadKDString("当前凭证关联的单据没有对应电子回单。",
                        "RecPayToVoucherPrintNew_0", "bos-ext-tmc");
                if (receiptMap == null || !receiptMap.containsKey(voucherPk)) {
                    logger.warn(errMessage);
                    return;
                }

                Set<Long> receiptIds = receiptMap.get(voucherPk);
                // fileflag decides whether a receipt has a file and uploadfilename holds its
                // stored path; both are read in getReceiptUrl.
                DynamicObject[] receipts = BusinessDataServiceHelper.load(ENTITY_RECEIPT,
                        "id, billno, biztype " +
                                ", matchdetailentry.e_bankcheckflag" +
                                ", receiptno, uploadfilename, fileflag",
                        new QFilter[]{new QFilter("id", "in", receiptIds)});
                if (receipts == null || receipts.length == 0) {
                    logger.warn(errMessage);
                    return;
                }

                // 电子回单原件是PDF, 后续转png.
                List<String> realUploadUrlList = new ArrayList<>(receipts.length);
                // 电子回单原件是图片.
                List<String> imageUrlList = new ArrayList<>(receipts.length);
                // Text rows for receipts without a file are added here, so they precede every
                // image row added below.
                for (DynamicObject receipt : receipts) {
                    DataRowSet rowSet = getReceiptUrl(receipt, realUploadUrlList, imageUrlList, queryField);
                    if (rowSet != null) {
                        customDataRows.add(rowSet);
                    }
                }
                // Converted PDFs come first, then images, each in receipt order; a receipt whose
                // upload fails adds neither a row nor a message.
                ArrayList<String> currentPathList = fillCurrentPathList(realUploadUrlList);
                // 电子回单原件是图片直接存入对应集合.
                currentPathList.addAll(fillImagePathList(imageUrlList));
                for (String currentPath : currentPathList) {
                    DataRowSet rowSet = new DataRowSet();
                    // 图片路径直接设置值
                    rowSet.put(pngField, new ImageField(currentPath));
                    customDataRows.add(rowSet);
                }
            }
        }
    }

    /**
     * 下载到本地pdf转png后, 上传至文件服务器, 返回路径.
     *
     * @param realUploadUrlList 下载路径
     * @return 上传至文件服务器后路径
     */
    private ArrayList<String> fillCurrentPathList(List<String> realUploadUrlList) {
        ArrayList<String> list = new ArrayList<>();
        // 拼接当前文件访问路径 仅图片
        for (String realUploadUrl : realUploadUrlList) {
            // For each URL the steps run in a fixed order: download, render to PNG, crop in place,
            // upload. The crop overwrites the rendered PNG, and the upload reads that same file.
            realUploadUrl = realUploadUrl.trim();
            // The temp names are relative to the working directory and carry the current thread's id,
            // so prints running at the same time use their own files. They are deleted only after a
            // successful upload, and the thread's next pass overwrites them.
            final String pdfName = "receipt";
            final String pdfSuffixName = pdfName + ".pdf";
            final String pngSuffixName = pdfName + ".png";
            // pdf下载临时路径, png临时路径(当前运行路径下, 按线程区分)
            String pdfTempRoute = "./" + Thread.currentThread().getId() + "_" + pdfSuffixName;
            // For thread id 42 the temp files are ./42_receipt.pdf and ./42_receipt.png, the same
            // pair for every URL in this loop.
            String pngTempRoute = "./" + Thread.currentThread().getId() + "_" + pngSuffixName;
            // 1. 下载pdf path -> 本地./
            OutputStream out = downloadFile(pdfTempRoute, realUploadUrl);
            // 2. path->file
            File pdfFile = new File(pdfTempRoute);
            // 3. pdf->png 本地./
            pdfToPng(pdfFile, pngTempRoute);

            // 去白边处理
            receiptImageProcess(pngTempRoute, pngTempRoute);

            // 4. generatePath 文件服务器
            String pngStoreRoute = generateTplPath(pngSuffixName);
            // 5. 上传到文件服务器
            String imagePath = uploadPngToServer(pngSuffixName, pngStoreRoute, pngTempRoute);
            // The stream from downloadFile stays open through rendering and upload and is closed
            // on both branches. A blank path comes from a temp PNG that could not be opened or
            // from an empty upload result, and it skips this receipt.
            if (StringUtils.isBlank(imagePath)) {
                logger.error("RecPayToVoucherPrintNew: 上传电子回单图片到文件服务器失败 上传路径 {}", pngStoreRoute);
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("RecPayToVoucherPrintNew: 关闭下载文件输出流失败 相对路径 {}", pdfTempRoute);
                }
                continue;
            }

            // The uploaded path gets a leading slash and is resolved by the image file service
            // extension; the resolved path is what the ImageField row later receives.
            String currentPath = FileServiceExtFactory.getImageFileServiceExt().getRealPath("/" + imagePath);
            logger.info("RecPayToVoucherPrintNew 回单图片临时文件相对路径 {}", currentPath);
            list.add(currentPath);
            // Closing comes first so the PDF is no longer held open when deleted. If deleting the
            // PNG throws, the PDF delete is skipped and the log names only the PDF path.
            try {
                out.close();
                Files.deleteIfExists(Paths.get(pngTempRoute));
                Files.deleteIfExists(Paths.get(pdfTempRoute));
            } catch (IOException e) {
                logger.error("RecPayToVoucherPrintNew: 删除转换生成的临时文件失败 相对路径 {}", pdfTempRoute);
            }
        }
        return list;
    }

    /**
     * 下载图片格式回单到本地, 去白边后上传至文件服务器, 返回路径.
     *
     * @param realImageUrlList 下载路径
     * @return 上传至文件服务器后路径
     */
    private List<String> fillImagePathList(List<String> realImageUrlList) {
        // Runs the same download, crop and upload steps as fillCurrentPathList, but downloads
        // straight to the PNG temp name. A JPEG is therefore decoded and rewritten as PNG by the
        // crop, while a file that ImageIO cannot decode is uploaded as downloaded, still under the
        // name receipt.png.
        ArrayList<String> list = new ArrayList<>(10);
        // 拼接当前文件访问路径 仅图片
        for (String realImageUrl : realImageUrlList) {
            realImageUrl = realImageUrl.trim();
            final String pngSuffixName = "receipt.png";
            // 图片下载临时路径(当前运行路径下, 按线程区分)
            String pngTempRoute = "./" + Thread.currentThread().getId() + "_" + pngSuffixName;
            // 1. 下载图片到本地 path -> 本地./
            OutputStream out = downloadFile(pngTempRoute, realImageUrl);
            // 去白边处理
            receiptImageProcess(pngTempRoute, pngTempRoute);
            // 4. generatePath 文件服务器
            String pngStoreRoute = generateTplPath(pngSuffixName);
            // 5. 上传到文件服务器
            String imagePath = uploadPngToServer(pngSuffixName, pngStoreRoute, pngTempRoute);
            if (StringUtils.isBlank(imagePath)) {
                logger.info("RecPayToVoucherPrintNew: 上传电子回单图片到文件服务器失败 上传路径 {}", pngStoreRoute);
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("RecPayToVoucherPrintNew: 关闭下载文件输出流失败 相对路径 {}", pngTempRoute);
                }
                continue;
            }

            String currentPath = FileServiceExtFactory.getImageFileServiceExt().getRealPath("/" + imagePath);
            logger.info("RecPayToVoucherPrintNew 回单图片临时文件相对路径 {}", currentPath);
            list.add(currentPath);
            // Only the PNG temp file exists here, so it is the only one deleted after the stream
            // is closed.
            try {
                out.close();
                Files.deleteIfExists(Paths.get(pngTempRoute));
            } catch (IOException e) {
                logger.error("RecPayToVoucherPrintNew: 删除回单临时文件失败 相对路径 {}", pngTempRoute);
            }
        }
        return list;
    }

    /**
     * pdf转png.
     *
     * @param file        源文件
     * @param newImageUrl 目标路径
     */
    private void pdfToPng(File file, String newImageUrl) {
        // Each page is rendered at scale 2.5, where PDFBox's scale 1 means 72 dpi, so an A4 page
        // of 595 x 842 points becomes about 1487 x 2105 pixels.
        File imageFile = new File(newImageUrl);
        if (file.exists()) {
            try (PDDocument doc = PDDocument.load(file)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                int pageCount = doc.getNumberOfPages();
                BufferedImage pages = null;
                for (int i = 0; i < pageCount; i++) {
                    //缩放比例越大转换后越清晰，相对转换速度越慢
                    BufferedImage image = renderer.renderImage(i, 2.5f);
                    //多页回单逐页拼接在上一页下方, 各页都保留在同一张图片中
                    if (pages != null) {
                        // The canvas is as wide as the wider image and as tall as both together;
                        // for example, 1487 x 2105 plus 1487 x 1000 gives 1487 x 3105. The white
                        // fill covers the strip beside a narrower page, since a new TYPE_INT_RGB
                        // image starts black.
                        BufferedImage joined = new BufferedImage(Math.max(pages.getWidth(), image.getWidth()),
                                pages.getHeight() + image.getHeight(), BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = joined.createGraphics();
                        g.setColor(Color.WHITE);
                        g.fillRect(0, 0, joined.getWidth(), joined.getHeight());
                        g.drawImage(pages, 0, 0, null);
                        g.drawImage(image, 0, pages.getHeight(), null);
                        g.dispose();
                        image = joined;
                    }
                    pages = image;
                    // The PNG is rewritten after each page, so if a later page throws, the file
                    // keeps the pages stitched so far; a document with zero pages writes no file.
                    ImageIO.write(image, "png", imageFile);
                }
            } catch (Exception e) {
                logger.error("RecPayToVoucherPrintNew.pdfToPng 电子回单pdf->png转换异常 {}", e.getMessage());
            }
        } else {
            logger.error("RecPayToVoucherPrintNew.pdfToPng 下载的电子回单文件为空 {}", file.getName());
        }
    }

    /**
     * Appends the current time in milliseconds as a subfolder and then the name, as in
     * <folder>/<millis>/receipt.png, so uploads of the same name made in different milliseconds
     * get different paths.
     */
    public String generateTplPath(String fileName) {
        return generateAttPath() + System.currentTimeMillis() + '/' + fileName;
    }

    private String generateAttPath() {

        // The root comes from the attachment.rootpath system property and is normalised to one
        // leading slash and no trailing slash: files/ becomes /files, and the default / becomes
        // empty.
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }

        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }

        RequestContext rc = RequestContext.get();
        // The result always ends with a slash, ready for generateTplPath to append the millisecond
        // folder; the tenant and account come from the current request context.
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), "elecreceipt", "receipt") + "/";

    }

    /**
     * 电子回单原文件路径.
     */
    private String getRealUploadUrl(DynamicObject receipt) {
        // 获取保存的文件路径, 不含"."和"/"时再查询完整路径
        String uploadFileName = receipt.getString("uploadfilename");
        // An empty result makes getReceiptUrl drop the receipt. When resolving a bare stored name
        // throws, the bare name itself is returned.
        String realPath = "";
        if (StringUtils.isNotEmpty(uploadFileName)) {
            realPath = uploadFileName;
            if (!uploadFileName.contains(".") && !uploadFileName.contains("/")) {
                try {
                    FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                    realPath = attachmentFileService.getFileServiceExt().getRealPath(uploadFileName);
                } catch (Exception e) {
                    logger.error("RecPayToVoucherPrintNew.getRealUploadUrl: 电子回单路径查询异常 {}",
                            receipt.getString("billno"));
                }
            }
        }
        return realPath;
    }

    /**
     * Failing to open the temp PNG is the only error caught here; it leaves the empty string,
     * which callers treat as a failed upload.
     */
    private String uploadPngToServer(String newImageName, String pngStoreRoute, String newImageTransferRoute) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        String imagePath = "";
        try {
            FileItem file = new FileItem(newImageName, pngStoreRoute, new FileInputStream(newImageTransferRoute));
            file.setCreateNewFileWhenExists(true);
            imagePath = imageFileService.upload(file);
        } catch (FileNotFoundException e) {
            logger.error("RecPayToVoucherPrintNew.uploadPngToServer: 电子回单png上传至文件服务器失败 {}", e.getMessage());
        }
        return imagePath;
    }

    /**
     * 下载文件到本地临时路径.
     *
     * @param desPlace      目标路径
     * @param realUploadUrl 电子回单原件路径
     */
    private OutputStream downloadFile(String desPlace, String realUploadUrl) {
        // The file stream is opened before the download starts. If it cannot be opened, the
        // download is still attempted with a null stream and the catch-all handler logs whatever
        // is thrown. Any other caught error still returns the opened file stream, which may hold
        // partial content.
        OutputStream out = null;
        try {
            FileService fs = FileServiceFactory.getAttachmentFileService();
            String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
            try {
                out = new FileOutputStream(desPlace);
            } catch (FileNotFoundException e) {
                logger.error("RecPayToVoucherPrintNew.downloadFile: 根据目标路径创建文件输出流出错 {}", e.getMessage());
            }
            fs.download(realUploadUrl, out, userAgent);
        } catch (Exception e) {
            logger.error("RecPayToVoucherPrintNew.downloadFile: 执行download下载操作出错 {}", e.getMessage());
        }
        // An empty in-memory stream replaces null so that callers can always close what they
        // receive.
        if (out == null) {
            logger.error("从容器下载的电子回单原件为空 " + realUploadUrl);
            return new ByteArrayOutputStream();
        }
        return out;
    }

    private DataRowSet getReceiptUrl(DynamicObject receipt, List<String> pdfUrlList,
                                     List<String> imageUrlList, List<String> queryField) {

        // A row is returned only for receipts whose fileflag is false. A receipt with a file
        // returns null, either after its path joins one of the two lists or, for a blank path,
        // with nothing recorded.
        if (receipt.getBoolean("fileflag")) {
            // 电子回单原件路径.
            String realUploadUrl = getRealUploadUrl(receipt);
            if (StringUtils.isBlank(realUploadUrl)) {
                return null;
            }
            // 按原件文件后缀分别放入图片或PDF集合.
            if (!realUploadUrl.endsWith("pdf") && !realUploadUrl.endsWith("PDF")) {
                // Only the ending is tested, and case matters: a.pdf and a.PDF go to the PDF list,
                // while a.Pdf or a path with no extension is treated as an image.
                imageUrlList.add(realUploadUrl);
                logger.info("获取电子回单【{}】成功 图片文件路径 {}", receipt.getPkValue(), realUploadUrl);
            } else {
                pdfUrlList.add(realUploadUrl);
                logger.info("获取电子回单【{}】成功 PDF文件路径 {}", receipt.getPkValue(), realUploadUrl);
            }
        } else {
            DataRowSet rowSet = new DataRowSet();
            rowSet.put(queryField.get(0)
                    , new TextField(ResManager.loadKDString("电子回单[%s]无文件路径，请到【资金云】->【银企互联】->【电子回单查询】中查看。",
                    "RecPayToVoucherPrintNew_2", "bos-ext-tmc", receipt.getPkValue().toString())));
            // 无文件路径，返回提示信息.
            return rowSet;
        }

        return null;
    }

    /**
     * 去掉电子回单图片白边.
     *
     * @param source 源图片路径
     * @param target 裁剪后图片路径
     */
    public static void receiptImageProcess(String source, String target) {
        // Crops to the box around the dark pixels that colorToRGB finds, keeping one extra row
        // above and one extra column to the left of it. Source and target may be the same path
        // because the whole image is read before anything is written. A missing or unreadable file
        // makes ImageIO throw an IOException, which is logged.
        try {
            BufferedImage image = ImageIO.read(new File(source));
            // 文件无法解码为图片(如下载失败留下的空文件)时不做处理
            if (image == null) {
                logger.error("电子回单图片无法读取 {}", source);
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            logger.info("开始电子回单图片去白边处理，图片尺寸 {} * {}", width, height);
            // 定义二值化图片
            BufferedImage binaryImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Retrieving contents of a pixel
                    int rgb = image.getRGB(x, y);
                    //取出r g b
                    int r = (rgb >> 16) & 0xFF;
                    int g = (rgb >> 8) & 0xFF;
                    int b = (rgb & 0xFF);
                    // getRGB gives packed ARGB; for example, 0xFFF4F0E0 yields r 244, g 240, b
                    // 224, which colorToRGB turns white because red is above 243.
                    int newPixel = colorToRGB(r, g, b);
                    binaryImage.setRGB(x, y, newPixel);
                }
            }

            // Each bound starts at the image edge, so a side with no dark pixel keeps that edge,
            // and an all-white image is written back whole.
            int startX = 0, startY = 0, endX = width, endY = height;
            boolean breakFlag = false;
            // 上
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = binaryImage.getRGB(x, y);//读取该点的像素颜色。
                    // In the gray image getRGB returns 0xFF000000 for black and 0xFFFFFFFF for
                    // white, so the low byte alone separates them.
                    if ((pixel & 0xff) == 0) {
                        //如果pixel是黑色
                        startY = y;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
            }

            // 左
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int pixel = binaryImage.getRGB(x, y);//读取该点的像素颜色。
                    if ((pixel & 0xff) == 0) {
                        //如果pixel是黑色
                        startX = x;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
            }

            // 右
            for (int x = width - 1; x > 0; x--) {
                // The right and bottom scans stop at index 1 and record the last dark column and
                // row, which the increments below turn into exclusive ends.
                for (int y = height - 1; y > 0; y--) {
                    int pixel = binaryImage.getRGB(x, y);//读取该点的像素颜色。
                    if ((pixel & 0xff) == 0) {
                        //如果pixel是黑色
                        endX = x;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
            }

            // 下
            for (int y = height - 1; y > 0; y--) {
                for (int x = width - 1; x > 0; x--) {
                    int pixel = binaryImage.getRGB(x, y);//读取该点的像素颜色。
                    if ((pixel & 0xff) == 0) {
                        //如果pixel是黑色
                        endY = y;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    break;
                }
            }

            // For example, in a 100 x 50 image whose dark pixels span columns 10 to 89 and rows 5
            // to 44, the bounds become 9, 4, 90 and 45, so the crop starts at (9, 4) and is 81 x
            // 41.
            if (startX > 0) startX--;
            if (startY > 0) startY--;
            if (endX < width) endX++;
            if (endY < height) endY++;

            ImageIO.write(image.getSubimage(startX, startY, endX - startX, endY - startY), "png", new File(target));
            logger.info("电子回单图像去白边处理成功 裁剪后图片尺寸 {} * {}", endX - startX, endY - startY);
        } catch (IOException e) {
            logger.error("电子回单图像二值化异常 {}", e.getMessage());
        }
    }

    /**
     * 按阈值将像素二值化为黑色或白色.
     */
    private static int colorToRGB(int red, int green, int blue) {
        //  阈值
        int thr = 243;
        // A pixel of (243, 243, 243) turns black, while (244, 0, 0) stays white because one
        // channel is over the threshold.
        if (red <= thr && green <= thr && blue <= thr) {
            //不超过阈值的像素都二值化为黑色
            return 0xFF000000;
        }
        return 0xFFFFFFFF;
    }
}
