/*
 * Turns an HTML template into a PDF report each time the input trigger fires. The template is
 * parsed with jsoup, and its custom griffin-* tags are replaced by plain HTML built from design
 * variables, components or data files. The result is written next to the template and passed to an
 * external HTML-to-PDF program. The passes run in a fixed order: sections, variables, tables,
 * charts, then components, and each one first applies the visible attribute. Chart renderers for
 * component-sourced charts are collected when the application starts or refreshes and reused on
 * every run; success fires output 0 and any escaping exception fires output 1.
 */
package com.norsavia.components.report;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ExternalProcess;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.StringUtilities;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * This component generates a report in pdf file format
 * based on a provided html template
 * The html template markup will be converted to pdf
 * Custom html tags in the template extend the generation capabilities
 */
public class Report extends AbstractGAppBean implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * Values for htmlRenderer: any value other than WKHTML2PDF_RENDERER runs the HtmlToPdf
     * executable, and only PLAYWRIGHT_EDGE_RENDERER receives the wait-time option.
     */
    private static final int WKHTML2PDF_RENDERER = 0;
    private static final int PLAYWRIGHT_EDGE_RENDERER = 1;

    /**
     * Created from templateFile and outputFile on first use and resolved against the design once.
     * The setters never reset these fields, so later path changes do not reach an instance that
     * has already resolved them. Being transient, they are null again after deserialization and
     * get resolved anew.
     */
    transient IMessageWithVariables processedTemplateFileName;
    transient IMessageWithVariables processedOutputFileName;

    /**
     * triggerIn refers to the two outputs by index, 0 for Continue and 1 for Error, so their order
     * in this array must stay as it is.
     */
    public Report() {
        TriggerInput inPort = new TriggerInput("Generate Report", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Continue");
        TriggerOutput errPort = new TriggerOutput("Error");
        setTriggerInputs(new TriggerInput[] { inPort });
        setTriggerOutputs(new TriggerOutput[] { outPort, errPort });
    }

    @Override
    public void applicationRefreshed() throws Exception {
        super.applicationRefreshed();
        // Renderers are gathered only when the input trigger is wired, so an unconnected report
        // skips parsing its template here.
        if (getTriggerInputs()[0].getConnectedTo() != null)
            setupChartRenderers();
    }

    @Override
    public void applicationStarting() throws Exception {
        // Same setup as on refresh, so component-based chart renderers are ready before the first
        // generation.
        super.applicationStarting();
        if (getTriggerInputs()[0].getConnectedTo() != null)
            setupChartRenderers();
    }

    private String getProcessedTemplateFile() {
        // Only the first call creates and resolves the message; later calls return the cached
        // resolved text.
        if (processedTemplateFileName == null) {
            processedTemplateFileName = IMessageWithVariables.create(templateFile);
            processedTemplateFileName.resolve(getDesign());
        }
        return processedTemplateFileName.getResolvedMessage();
    }

    private String getProcessedOutputFile() {
        // Same caching as the template path. triggerIn calls this up to four times per run and
        // gets the same value each time.
        if (processedOutputFileName == null) {
            processedOutputFileName = IMessageWithVariables.create(outputFile);
            processedOutputFileName.resolve(getDesign());
        }
        return processedOutputFileName.getResolvedMessage();
    }

    /**
     * Runs the whole generation synchronously on the caller's thread: back up the old PDF if
     * asked, parse the template and replace tags, write the intermediate HTML, run the external
     * renderer, delete temporary files, then fire Continue. An exception at any step is logged and
     * fires Error instead; temporary files are then left on disk because deletion comes after the
     * renderer.
     */
    public void triggerIn(TriggerContext context) throws Exception {
        try {
            // Move old report if it exists and such option selected
            if (saveOldReports) {
                final File reportFile = new File(getProcessedOutputFile());
                if (reportFile.exists()) {
                    String baseFile = getProcessedOutputFile();
                    String ext = "";
                    // Only a dot after index 0 counts as the start of an extension. So "daily.pdf"
                    // splits into "daily" and ".pdf", while a name starting with its only dot
                    // keeps an empty extension.
                    if (baseFile.lastIndexOf(".") > 0) {
                        ext = baseFile.substring(baseFile.lastIndexOf("."));
                        baseFile = baseFile.substring(0, baseFile.lastIndexOf("."));
                    }
                    // The backup name uses the old file's last-modified time at minute precision,
                    // not the current time. For example "daily.pdf" is renamed to "daily-" plus
                    // the time in yy_MM_dd_HH_mm form plus ".pdf".
                    Date fileTime = new Date(reportFile.lastModified());
                    final String timeStamp = new SimpleDateFormat("yy_MM_dd_HH_mm").format(fileTime);
                    final String backupFileName = baseFile + "-" + timeStamp + ext;
                    reportFile.renameTo(new File(backupFileName));
                }
            }

            // load file
            final File templateIn = new File(getProcessedTemplateFile());
            // The XML parser keeps the griffin-* tags where the template puts them, instead of
            // applying HTML tree-building rules that could move unknown elements.
            final org.jsoup.nodes.Document doc = Jsoup.parse(templateIn, "UTF-8", "", newTemplateParser());
            // Holds files made during this run: chart images, and the intermediate HTML unless it
            // is to be kept. They are deleted only after the renderer has finished.
            final ArrayList<File> tempFiles = new ArrayList<>();

            // proces special tags
            processSections(doc, context.getLogger(), templateIn.getParentFile(), tempFiles);
            processVariables(doc, context.getLogger(), templateIn.getParentFile(), tempFiles);
            processTables(doc, context.getLogger(), templateIn.getParentFile(), tempFiles);
            processCharts(doc, context.getLogger(), templateIn.getParentFile(), tempFiles);
            processComponents(doc, context.getLogger(), templateIn.getParentFile(), tempFiles);

            // The intermediate file sits in the template's directory, where the chart images are
            // also created. This lets the bare image names and any relative paths in the template
            // resolve from it.
            final File processedFile = new File(templateIn.getParentFile(), "_processed_" + templateIn.getName());
            if (!saveGeneratedHtmlFile)
                tempFiles.add(processedFile);

            // save to temporary file      
            try (final FileWriter writer = new FileWriter(processedFile)) {
                writer.write(doc.toString());
            }

            // make sure output dir exists
            File outDir = new File(getProcessedOutputFile()).getParentFile();
            // getParentFile is null for a bare file name, which means the working directory; that
            // needs no creation.
            if (outDir != null && !outDir.exists())
                outDir.mkdirs();
            
            // run retmplate through html to pdf renderer to generate final report
            final ArrayList<String> cmd = new ArrayList<>();
            // The command is built as the executable, then its options, then the input HTML and
            // output PDF as the last two arguments.
            if (htmlRenderer == WKHTML2PDF_RENDERER) {
                cmd.add(new File(PlatformSettings.GetBinDirectory(), "wkhtmltopdf").getAbsolutePath());
                cmd.add("-q");
                // Since 0.12.6 it reads no local file but the page unless told: the chart images are local files
                cmd.add("--enable-local-file-access");
            } else {
                cmd.add(new File(new File(PlatformSettings.GetBinDirectory(), "htmltopdf"), "HtmlToPdf").getAbsolutePath());
            }
            // A null pageSize leaves the size to the renderer's default; the field starts as
            // "Letter".
            if (pageSize != null) {
                cmd.add("-s");
                cmd.add(pageSize);
            }
            if (landscapeOrientiation) {
                cmd.add("-O");
                cmd.add("Landscape");
            }
            // For example, renderer 1 with a wait of 1000 adds "-w 1000", while a wait of 0 or
            // less adds nothing.
            if (htmlRenderer == PLAYWRIGHT_EDGE_RENDERER && htmlRendererWaitTimeMs > 0) {
                cmd.add("-w");
                cmd.add("" + htmlRendererWaitTimeMs);
            }
            cmd.add(processedFile.getAbsolutePath());
            cmd.add(getProcessedOutputFile());

            // Use standard output too
            try (ExternalProcess proc = new ExternalProcess(cmd.toArray(new String[0]), context.getLogger(), context.getLogger())) {
                proc.start();
                proc.waitFor();
            }

            // Delete temporary files
            for (File tmpF : tempFiles) {
                // Files.delete throws if a file is already gone. That exception lands in the catch
                // below and fires Error even though the PDF was written.
                Files.delete(tmpF.toPath());
            }
            getTriggerOutputs()[0].processTrigger(this, context);
        } catch (Exception ex) {
            context.getLogger().error("Report:{} : Error generating report.", name, ex);
            getTriggerOutputs()[1].processTrigger(this, context);
        }
    }

    /**
     * Parser used only for generation. Marking script and style as data tags keeps their contents
     * as raw text, so characters such as < and & in scripts and CSS are not read as markup.
     */
    private static Parser newTemplateParser() {
        Parser parser = Parser.xmlParser();
        // tell parser that data is in these tags, ignore content
        parser.tagSet().valueOf("script", parser.defaultNamespace()).set(Tag.Data);
        parser.tagSet().valueOf("style", parser.defaultNamespace()).set(Tag.Data);

        return parser;
    }

    /**
     * Process a section tag
     * @param doc 
     * @param logger
     * @param workDir Temporary work directory
     * @param tempFiles List of temporary files to delete after process
     */
    private void processSections(org.jsoup.nodes.Document doc, Logger logger, File workDir, ArrayList<File> tempFiles) {
        // A visible griffin-section is unwrapped, leaving its children where the tag was so later
        // passes still find nested tags. A hidden one has already been removed along with its
        // whole content.
        final Elements elements = doc.select("griffin-section");
        final Design dsg = getDesign();
        for (org.jsoup.nodes.Element e : elements) {
            if (!processVisibleAttribute(e, dsg))
                continue;
            e.unwrap();
        }
    }

    /**
     * Process variables
     * @param doc 
     * @param logger
     * @param workDir Temporary work directory
     * @param tempFiles List of temporary files to delete after process
     */
    private void processVariables(org.jsoup.nodes.Document doc, Logger logger, File workDir, ArrayList<File> tempFiles) {
        // Each visible griffin-variable is replaced by the value of the design variable named in
        // its variable attribute.
        final Elements elements = doc.select("griffin-variable");
        for (org.jsoup.nodes.Element e : elements) {
            if (!processVisibleAttribute(e, getDesign()))
                continue;
            final String varName = e.attr("variable");

            // get variable value
            final String varValue = getVariableValue(varName, logger);

            // Values that StringUtilities.containsHtml reports as HTML are inserted as markup
            // before the tag, and the tag is then dropped. Other values become the text of a span,
            // which jsoup escapes on output; for example "5 < 6" prints literally.
            if (StringUtilities.containsHtml(varValue)) {
                e.before(varValue);
                e.remove();
            } else {
                // create span tag to replace variable tag
                final String id = e.attr("id");
                org.jsoup.nodes.Element spanElement = new org.jsoup.nodes.Element(Tag.valueOf("span"), "");
                // Only a non-empty id is copied, so a tag without one yields a bare span.
                if (!id.isEmpty())
                    spanElement.attr("id", id);
                spanElement.text(varValue);

                // replace and remove tag
                e.replaceWith(spanElement);
            }
        }
    }

    /**
     * Process tables
     * @param doc 
     * @param logger
     * @param workDir
     * @param tempFiles  List of temporary files to delete after process
     */
    private void processTables(org.jsoup.nodes.Document doc, Logger logger, File workDir, ArrayList<File> tempFiles) {
        // Each visible griffin-table becomes a table with one header row of column names and one
        // body row per data row. A tag whose dataSourceType is neither "component" nor "file", or
        // whose source fails, is removed and logged when it fails, so no custom tag reaches the
        // renderer.
        final Elements elements = doc.select("griffin-table");
        final Design dsg = getDesign();
        for (org.jsoup.nodes.Element e : elements) {
            if (!processVisibleAttribute(e, dsg))
                continue;
            final String sourceType = e.attr("dataSourceType");
            final String source = e.attr("dataSource");
            final String id = e.attr("id");
            IReportTableData reportData = null;
            // "component" reads from the design component named by dataSource. Its bean must
            // implement IReportTableData, otherwise getReportDataComponent returns null and the
            // tag is dropped.
            if (sourceType.equals("component")) {
                try {
                    reportData = getReportDataComponent(source);
                    if (reportData == null) {
                        logger.error("Report: {}: Error getting data from component {}", name, source);
                        e.remove();
                        continue;
                    }
                } catch (Exception ex) {
                    logger.error("Report:{}: Error getting data from component {}", name, source, ex);
                    e.remove();
                    continue;
                }
            } else if (sourceType.equals("file")) {
                try {
                    // "file" reads the file named by dataSource, passing the columns attribute
                    // through unchanged to FileReportData.
                    reportData = new FileReportData(source, e.attr("columns"));
                    if (reportData == null) {
                        logger.error("Report:{}: Error getting data from file {}", name, source);
                        e.remove();
                        continue;
                    }
                } catch (Exception ex) {
                    logger.error("Report:{}: Error getting data from file {}", name, source, ex);
                    e.remove();
                    continue;
                }
            } else {
                // Unrecognized source, trim tag and continue
                e.remove();
                continue;
            }

            // Create table
            org.jsoup.nodes.Element tableElement = new org.jsoup.nodes.Element(Tag.valueOf("table"), "");
            if (!id.equals(""))
                tableElement.attr("id", id);

            final StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("<thead>\n");
            strBuilder.append("<tr>\n");
            // The column count from the header also bounds every data row, so cells past it in a
            // row are not read. Column names and cell values are appended as raw markup, not
            // escaped text.
            final int numColumns = reportData.getNumberOfColumns();
            for (int i = 0; i < numColumns; i++) {
                strBuilder.append("<th>");
                strBuilder.append(reportData.getColumnName(i));
                strBuilder.append("</th>\n");
            }
            strBuilder.append("</tr>\n");
            strBuilder.append("</thead>\n");
            strBuilder.append("<tbody>\n");

            final int numRows = reportData.getNumberOfRows();
            for (int i = 0; i < numRows; i++) {
                strBuilder.append("<tr>");
                for (int j = 0; j < numColumns; j++) {
                    // get cell information
                    String cellVal = reportData.getCellValue(i, j);
                    String cellStyle = reportData.getCellStyle(i, j, cellVal);

                    // process cell
                    if (ReportHtmlCell.isHtml(cellVal)) {
                        final ReportHtmlCell htmlCell = ReportHtmlCell.parse(cellVal);
                        cellStyle = htmlCell.mergeStyle(cellStyle);
                        cellVal = htmlCell.getContent();
                    }
                    // A null style gives a plain td; otherwise the style string is placed inside
                    // double quotes as written.
                    if (cellStyle != null)
                        strBuilder.append("<td style=\"").append(cellStyle).append("\">");
                    else
                        strBuilder.append("<td>");
                    strBuilder.append(cellVal);
                    strBuilder.append("</td>");
                }
                strBuilder.append("</tr>\n");
            }

            strBuilder.append("</tbody>\n");

            // html() parses the built string as the children of the new table element.
            tableElement.html(strBuilder.toString());

            // replace and remove tag
            e.replaceWith(tableElement);
        }
    }
    
    /**
     * Process charts
     * @param doc 
     * @param logger
     * @param workDir
     * @param tempFiles  List of temporary files to delete after process
     */
    private void processCharts(org.jsoup.nodes.Document doc, Logger logger, File workDir, ArrayList<File> tempFiles) {
        // Each visible griffin-chart becomes an img pointing to a PNG written into the template
        // directory, sized 600 by 400 unless width or height are given. A non-numeric width or
        // height throws, which the outer catch logs while leaving that tag in the document.
        final Design dsg = getDesign();
        final Elements elements = doc.select("griffin-chart");
        for (org.jsoup.nodes.Element e : elements) {
            if (!processVisibleAttribute(e, dsg))
                continue;

            try {
                final String sourceType = e.attr("dataSourceType");
                final String source = e.attr("dataSource");
                final String id = e.attr("id");
                final String widthStr = e.attr("width");
                final String heightStr = e.attr("height");
                int width = 600;
                int height = 400;
                if (!widthStr.equals(""))
                    width = Integer.parseInt(widthStr);
                if (!heightStr.equals(""))
                    height = Integer.parseInt(heightStr);

                IReportImageRenderer renderer;
                if (sourceType.equals("component")) {
                    try {   
                        // From memory
                        renderer = chartImageRenderers.get(source);
                    } catch (Exception ex) {
                        logger.error("Report:{}: Error generating image from component {}", name, source, ex);
                        e.remove();
                        continue;
                    }
                } else if (sourceType.equals("file")) {
                    try {
                        // From source file
                        final String chartType = e.attr("chartType");
                        final String xColumn = e.attr("xColumn");
                        final String yColumns = e.attr("yColumns");
                        final String title = e.attr("title");
                        final String dateFormat = e.attr("dateFormat");
                        renderer = new FileChartRenderer(source, chartType, title, xColumn, yColumns, dateFormat);
                    } catch (Exception ex) {
                        e.remove();
                        logger.error("Report:{}: Error getting data from file {}", name, source, ex);
                        continue;
                    }
                } else {
                    // Unrecognized source, trim tag and continue
                    e.remove();
                    continue;
                }

                if (renderer != null) {
                    // save chart image to temporary file
                    final File imgFile = File.createTempFile("img", ".png", workDir);
                    tempFiles.add(imgFile);
                    try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                        renderer.writeChartImage(fos, width, height);
                    }

                    // create img tag to replace chart tag
                    final org.jsoup.nodes.Element imgElement = new org.jsoup.nodes.Element(Tag.valueOf("img"), "");
                    if (!id.equals(""))
                        imgElement.attr("id", id);
                    // The bare file name is a relative src that resolves against the intermediate
                    // HTML, which is in the same directory.
                    imgElement.attr("src", imgFile.getName());

                    // replace and remove tag
                    e.replaceWith(imgElement);
                }
            } catch (Exception ex) {
                logger.error("Report:{}: Error generating chart: {}", name, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Process components
     * @param doc 
     * @param logger
     * @param workDir
     * @param tempFiles  List of temporary files to delete after process
     */
    private void processComponents(org.jsoup.nodes.Document doc, Logger logger, File workDir, ArrayList<File> tempFiles) {
        // Each visible griffin-component naming a component whose bean implements
        // IHaveReportHTMLRenderer is replaced by a div holding that bean's renderHTML output. An
        // empty name, an unknown component or any other bean type removes the tag; an exception is
        // logged and leaves the tag in place.
        final Design dsg = getDesign();
        final Elements elements = doc.select("griffin-component");
        for (org.jsoup.nodes.Element e : elements) {
            if (!processVisibleAttribute(e, dsg))
                continue;

            try {
                final String source = e.attr("component");
                final String id = e.attr("id");
                if (source == null || source.trim().isEmpty()) {
                    e.remove();
                    continue;
                }

                final DesignComponent comp = dsg.getComponentFromName(source);
                if (comp == null || !(comp.getGAppBean() instanceof IHaveReportHTMLRenderer)) {
                    e.remove();
                    continue;
                }

                // create div tag to replace component tag
                final org.jsoup.nodes.Element divElement = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
                if (!id.equals(""))
                    divElement.attr("id", id);
                divElement.html(((IHaveReportHTMLRenderer) comp.getGAppBean()).renderHTML());

                // replace and remove tag
                e.replaceWith(divElement);
            } catch (Exception ex) {
                logger.error("Report:{}: Error generating chart: {}", name, ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * Verify if element is visible, if not visible then remove
     * @param e
     * @param dsg
     * @return 
     */
    private boolean processVisibleAttribute(org.jsoup.nodes.Element e, Design dsg) {
        // An empty or missing visible attribute keeps the element, and "false" in any case removes
        // it. A number variable keeps it when bad or when its digital value is true; a string
        // variable keeps it unless its value is "false". Any other text, or a failed lookup, keeps
        // it. For example, visible="pumpOn" naming a good number variable whose digital value is
        // false removes the element.
        final String visible = e.attr("visible");
        if (visible != null && !visible.trim().isEmpty()) {
            if (visible.trim().equalsIgnoreCase("false")) {
                e.remove();
                return false;
            }

            try {
                if (dsg.isValidNumberVariable(visible)) {
                    Data val = dsg.getNumberVariableValue(visible);
                    if (val.isBad() || val.getDigtialValue()) {
                        return true;
                    } else {
                        e.remove();
                        return false;
                    }
                } else if (dsg.isValidStringVariable(visible)) {
                    String val = dsg.getStringVariableValue(visible);
                    if (!val.trim().equalsIgnoreCase("false")) {
                        return true;
                    } else {
                        e.remove();
                        return false;
                    }
                }
            } catch (Exception e1) {
                // do nothing, exception ignored, continue and show element
            }
        }
        return true;
    }    
    
    /**
     * Page renderers for all chart objects on the report for speedier report generation
     */
    private transient HashMap<String, IReportImageRenderer> chartImageRenderers;
    /**
     * Rebuilds the map on every call, so charts no longer in the template drop out. It parses the
     * template with jsoup's HTML parser and reads only the attributes of griffin-chart tags. For
     * each "component" chart it stores the bean's renderer under its dataSource name. A failure
     * for one component is logged and the rest continue; an IOException leaves the map empty.
     */
    private void setupChartRenderers() {
        try {
            chartImageRenderers = new HashMap<>();

            // load template
            final File inFile = new File(getProcessedTemplateFile());
            final org.jsoup.nodes.Document doc = Jsoup.parse(inFile, null);

            // loop through charts, find "component" based charts saving the image renderers for each
            final Elements elements = doc.select("griffin-chart");
            for (org.jsoup.nodes.Element e : elements) {
                final String sourceType = e.attr("dataSourceType");
                final String source = e.attr("dataSource");

                if (sourceType.equals("component")) {
                    try {
                        final Design dsg = getDesign();
                        final DesignComponent comp = dsg.getComponentFromName(source);
                        if (comp != null && comp.getGAppBean() instanceof IHaveReportImageRenderer) {
                            final IReportImageRenderer renderer = ((IHaveReportImageRenderer) comp.getGAppBean()).getChartImageRenderer();
                            chartImageRenderers.put(source, renderer);
                        }
                    } catch (Exception ex) {
                        GriffinLogger.error("Report(" + name + "): Error setting up chart renderer for component " + source, ex);
                    }
                }
            }
        } catch (IOException x) {
            GriffinLogger.error("Report(" + name + "): Error setting up chart renderer. " + x.getMessage(), x);
        }
    }
    
    /**
     * Resolve variable's value as a String type
     * @param varName
     * @param logger
     * @return Resolved variable value as a String, or variable name if not found
     */
    private String getVariableValue(String varName, Logger logger) {
        // Checks the variable kinds in order: number, number array, string, string array. A number
        // is formatted by TextUtils.FormatDouble, or shown as "BAD" when bad. Array elements are
        // each formatted the same way and joined by single spaces, and an empty array gives "". An
        // unknown name, or an exception during lookup, returns the name itself, so it appears in
        // the report as written.
        final Design dsg = getDesign();
        try {
            if (dsg.isValidNumberVariable(varName)) {
                final Data val = dsg.getNumberVariableValue(varName);
                if (val.isBad())
                    return "BAD";
                return TextUtils.FormatDouble(val.getDoubleValue());
            } else if (dsg.isValidNumberArrayVariable(varName)) {
                final Data[] val = dsg.getNumberArrayVariableValue(varName);
                String retval = null;
                for (Data v : val) {
                    String vStr;
                    if (v.isBad()) {
                        vStr = "BAD";
                    } else {
                        vStr = TextUtils.FormatDouble(v.getDoubleValue());
                    }
                    if (retval == null)
                        retval = vStr;
                    else
                        retval += " " + vStr;
                }
                return retval == null ? "" : retval;
            } else if (dsg.isValidStringVariable(varName)) {
                return dsg.getStringVariableValue(varName);
            } else if (dsg.isValidStringArrayVariable(varName)) {
                String retval = null;
                String[] tokens = dsg.getStringArrayVariableValue(varName);
                for (String tok : tokens) {
                    if (retval == null)
                        retval = tok;
                    else
                        retval += " " + tok;
                }
                return retval == null ? "" : retval;
            } else {
                // value not found, make no change
                return varName;
            }
        } catch (Exception ex) {
            logger.error("Report:{}: Invalid variable {}", name, varName, ex);
        }
        return varName;
    }

    /**
     * Gets an {@code IReportTableData} interface to the component's data
     *
     * @param compName
     * @return {@code IReportTableData} reference to the report component
     */
    private IReportTableData getReportDataComponent(String compName) {
        // Returns null when no component has that name or its bean does not implement
        // IReportTableData; processTables drops the tag in both cases.
        final Design dsg = getDesign();
        final DesignComponent comp = dsg.getComponentFromName(compName);

        if (comp != null && comp.getGAppBean() instanceof IReportTableData) {
            return (IReportTableData) comp.getGAppBean();
        }
        return null;
    }

    /**
     * Template file
     */
    private String templateFile = "";

    public String getTemplateFile() {
        return templateFile;
    }

    /**
     * The path may contain design variables, resolved on first use by getProcessedTemplateFile.
     */
    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }
    
    /**
     * Output pdf file
     */
    private String outputFile = "";

    public String getOutputFile() {
        return outputFile;
    }

    /**
     * Also resolved against the design on first use; its parent directory is created when
     * generation needs it.
     */
    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }
    
    /**
     * If report is to save old report
     */
    private boolean saveOldReports = false;

    public boolean isSaveOldReports() {
        return saveOldReports;
    }

    /**
     * When true, an existing output file is renamed with its modification time before the new
     * report is written.
     */
    public void setSaveOldReports(boolean saveOldReports) {
        this.saveOldReports = saveOldReports;
    }
    
    /**
     * Report's page size
     */
    private String pageSize = "Letter";
    /**
     * When true, the renderer receives "-O Landscape"; when false, no orientation option is
     * passed.
     */
    private boolean landscapeOrientiation = false;

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isLandscapeOrientiation() {
        return landscapeOrientiation;
    }

    public void setLandscapeOrientiation(boolean landscapeOrientiation) {
        this.landscapeOrientiation = landscapeOrientiation;
    }
    
    /**
     * HTML Renderer to use for pdf generation
     * 0 = wkhtml2pdf
     * 1 = playwright based edge renderer
     */
    private int htmlRenderer = PLAYWRIGHT_EDGE_RENDERER;

    public int getHtmlRenderer() {
        return htmlRenderer;
    }

    /**
     * The value is not range-checked: 0 selects the first executable and any other value selects
     * HtmlToPdf.
     */
    public void setHtmlRenderer(int htmlRenderer) {
        this.htmlRenderer = htmlRenderer;
    }
    
    /**
     * Passed as "-w" only to PLAYWRIGHT_EDGE_RENDERER, and only when greater than zero.
     */
    private int htmlRendererWaitTimeMs = 1000;
    public int getHtmlRendererWaitTimeMs() {
        return htmlRendererWaitTimeMs;
    }

    public void setHtmlRendererWaitTimeMs(int htmlRendererWaitTimeMs) {
        this.htmlRendererWaitTimeMs = htmlRendererWaitTimeMs;
    }
    
    /**
     * Keep generated html file after report generation
     */
    private boolean saveGeneratedHtmlFile = false;
    public boolean isSaveGeneratedHtmlFile() {
        return saveGeneratedHtmlFile;
    }

    /**
     * When false, the intermediate "_processed_" HTML file is deleted after a successful run.
     */
    public void setSaveGeneratedHtmlFile(boolean saveGeneratedHtmlFile) {
        this.saveGeneratedHtmlFile = saveGeneratedHtmlFile;
    }
    
    public boolean isConfigured() {
        // Requires both paths to be non-empty, as typed before any variable resolution.
        return !templateFile.equals("") && !outputFile.equals("");
    }

    @Override
    public String[] getSearchKeywords() {
        // Both paths are added as written rather than resolved, so a search matches the text
        // entered in the properties.
        ArrayList<String> keywords = new ArrayList<>();
        Collections.addAll(keywords, super.getSearchKeywords());
        keywords.add(templateFile);
        keywords.add(outputFile);
        return keywords.toArray(new String[keywords.size()]);
    }
    
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // Assumes other is a Report. Only the two paths are compared here; page size, orientation,
        // renderer and the save options are not.
        Report oth = (Report) other;
        if (!TextUtils.equals(templateFile, oth.templateFile)
                || !TextUtils.equals(outputFile, oth.outputFile)) {
            return false;
        }
        
        return super.hasSameConfiguration(other);
    }
    
}
