/*
 * Turns the results of a sensitive-data discovery run into two files: an HTML report and a CSV
 * listing. The constructor derives both output paths from one base path. renderHTML streams a
 * header resource, then a series of HTML fragments filled by String.format from Model metadata and
 * Controller results, then a footer resource. renderCSV writes one quoted row per sensitive column
 * from Controller.getTableDetails(). Apart from the column counts passed to renderHTML, both
 * methods read all their data through static calls on Model and Controller.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The String fields below are HTML fragments used as String.format patterns, so each %s or %d slot
 * must be given an argument of a matching type in the order shown.
 */
class View{
	
	/**
	 * Output path of the HTML report, the base path plus "_discover.html".
	 */
	private String htmlReportLoc;
	private String csvReportLoc;
	/**
	 * Bare base path, used only as the page title of the HTML report.
	 */
	private String ReportLoc;
	/**
	 * Printed in the HTML report's date table next to the generation timestamp.
	 */
	static String version ="2.0.2 (May 2018)";
	/**
	 * For the base path "out/db1", the HTML goes to "out/db1_discover.html" and the CSV to
	 * "out/db1_discover.csv".
	 */
	public View(String reportLoc)
	{
		this.htmlReportLoc = reportLoc+"_discover.html";
		this.csvReportLoc = reportLoc+"_discover.csv";
		this.ReportLoc = reportLoc;
	}
	
    /*
     * HTML templates
     */
    String title = "<!DOCTYPE html>" +
            "<html lang=\"en\">" +
            "<head>" +
            "<meta charset=\"UTF-8\">" +
            "<title> %s - Oracle Database Security Risk Assessment </title>" +
            "</head>";
    /**
     * Takes the generation timestamp first, then the version string.
     */
    String Date_Time = "<h3> Assessment Date & Time </h3>" +
            "<table cellpadding=\"4\" border=\"1\" rules=\"cols\" " +
            "summary=\"Data table for Assessment Date & Time\">" +
            "<thead>" + "<tr>" +
            "<th align=\"left\" scope=\"col\"> Date of DBSAT Report Generation</th>" +
            "<th align=\"left\" scope=\"col\"> DBSAT Discoverer Version </th>" +
            "</tr>" + "</thead>" +
            "<tr>" +
            "<td align=\"left\"> %s </td>" +
            "<td align=\"left\"> %s </td>" +
            "</tr>" +
            "</table>";
    /**
     * The identity table is split into pieces so that the optional container column can be
     * inserted. renderHTML writes DB_ID_1, then DB_ID_con if multitenant, then DB_ID_2, then
     * DB_ID_val if multitenant, then DB_ID_3.
     */
    String DB_ID_1 = "<h3> Database Identity </h3>" +
            "<table cellpadding=\"4\" border=\"1\" rules=\"cols\" " +
            "summary=\"Data table for Database Identity\">" +
            "<thead>" +
            "<tr>" +
            "<th align=\"left\" scope=\"col\"> Name </th>";
    /**
     * Header cell written only for multitenant databases, paired with one DB_ID_val data cell.
     */
    String DB_ID_con = "<th align=\"left\" scope=\"col\"> Container (Type:ID) </th>";
    /**
     * Finishes the header row and opens the data row; its single %s fills the Name column.
     */
    String DB_ID_2 = "<th align=\"left\" scope=\"col\"> Platform </th>" +
            "<th align=\"left\" scope=\"col\"> Database Role </th>" +
            "<th align=\"left\" scope=\"col\"> Log Mode </th>" +
            "<th align=\"left\" scope=\"col\"> Date Created </th>" +
            "</tr>" +
            "</thead>" +
            "<tr>" +
            "<td align=\"left\"> %s </td>";
    String DB_ID_val = "<td align=\"left\"> %s </td>";
    /**
     * Fills Platform, Database Role, Log Mode and Date Created, in that order, and closes the
     * table.
     */
    String DB_ID_3 = "<td align=\"left\"> %s </td>" +
            "<td align=\"left\"> %s </td>" +
            "<td align=\"left\"> %s </td>" +
            "<td align=\"left\"> %s </td>" +
            "</tr>" +
            "</table>";
    /**
     * Written after the column details table, with the statistics date that Model reports.
     */
    String Stat_date = "<hr></hr><font size=\"0\">Using Database statistics for rowcounts. Last statistical data collection on: %s";
    String DB_ver_hdr = "<h3> Database Version </h3>"+
            "<table cellpadding=\"4\" border=\"1\" rules=\"cols\">" +
            "<tr>" +
            "<td align=\"left\"> %s </td>" +
            "</tr>";
    String DB_ver_ftr =	"</table>";

    String Conf_hdr = "<h3> Discovery Parameters</h3>" +
            "<table cellpadding=\"4\" border=\"1\" rules=\"cols\" " +
            "summary=\"Data table for Database Identity\">"+
            "<thead>"+
            "<tr>"+
            "<th align=\"left\" scope=\"col\"> Parameter </th>"+
            "<th align=\"left\" scope=\"col\"> Values </th>"+
            "</tr>"+
            "</thead>";
    /**
     * Slots in order: schema scope, exclusion file, minimum row count, pattern files. renderHTML
     * maps these from conflst indexes 1, 3, 2 and 0.
     */
    String Conf_options = "<tr>" +
            "<td align=\"left\"> Schemas Scope</td>"+
            "<td align=\"left\"> %s </td>" +
            "</tr>" +
            "<tr>" +
            "<td align=\"left\"> Exclusion List File</td>"+
            "<td align=\"left\"> %s </td>" +
            "</tr>" +
            "<tr>" +
            "<td align=\"left\"> Minimum Rows Count </td>"+
            "<td align=\"left\"> %s </td>" +
            "</tr><tr>" +
            "<td align=\"left\"> Pattern File(s) </td>"+
            "<td align=\"left\"> %s </td>"+
            "</tr>";
    String Conf_ftr = "</table>";
    String Summary_hdr = "<h2>Summary</h2>";
    String Summary_ftr_A = "<table border=\"1\" cellpadding=\"4\" rules=\"cols\" summary=\"Summary of report sections\">"+
            "<thead>" +
            "<tr>" +
            "<th align=\"left\" scope=\"col\"> Sensitive Category</th>" +
            "<th align=\"center\" scope=\"col\"> # Sensitive Tables </th>" +
            "<th align=\"center\" scope=\"col\"> # Sensitive Columns</th>" +
            "<th align=\"center\" scope=\"col\"> # Sensitive Rows</th>" +
            "</tr>" +
            "</thead>";
    /**
     * The three %d slots take the tables, columns and rows counts for one category; Long values
     * from the summary lists satisfy %d.
     */
    String Summary_ftr_B = "<tr><th align=\"left\" scope=\"row\">%s</th><td class=\"number\"> %d </td><td class=\"number\"> %d </td><td class=\"number\"> %d </td></tr>";
    /**
     * The * and ** marks point to the cond_1 and cond_2 footnotes written after this table.
     */
    String Summary_ftr_B_total = "<tfoot><tr><th align=\"left\" scope=\"row\">%s</th><td class=\"total\"> %d*</td><td class=\"total\"> %d </td><td class=\"total\"> %d**</td></tr></tfoot>";
    String Summary_ftr_C = "</tfoot></table>";
    String cond_1 = "<font size=\"-8\"><pre>*  Number of unique Tables with Sensitive Data.</pre></font>";
    String cond_2	= "<font size=\"-8\"><pre>** Number of unique Rows with Sensitive Data.</pre></font><br>";
    String SensDataHdr = "<h2><a name=\"Basic_Information\">Sensitive Data</a></h2>";
    /**
     * Slots: CSS class of the highest risk level, the detected-risks text, the number of schemas,
     * and the already wrapped and escaped schema list.
     */
    String schemalist = "<h3> Schemas with Sensitive Data </h3>" +
                "<table id=\"SCHEMA\" name=\"SCHEMA\" class=\"finding\" cellpadding=\"4\" border=\"0\" role=\"presentation\">"+
                "<tr class=\"ruleid\"><td></td><td> &nbsp </td><td colspan=\"2\"></td></tr>"+
                "<tr><td class=\"%s\" colspan=\"4\"></td></tr>"+
                "<tr><td></td>"+
                "<td class=\"finding_head\">Risk Levels</td>" +
                "<td class=\"finding_cell\"> %s </td><td></td></tr>" +
                "<tr><td></td>" +
                "<td class=\"finding_head\">Summary</td>" +
                "<td class=\"finding_cell\"> Found %d schemas with sensitive data. </td><td></td></tr>" +
                "<tr><td></td>" +
                "<td class=\"finding_head\">Location</td>" +
                "<td class=\"finding_cell\"><pre>Schemas with sensitive data: %s</pre></td><td></td></tr>" +
                "<tr><td></td><td></td><td></td><td></td></tr>"+
                "</table>";

    /**
     * Takes the category name three times (heading, table id, table name), then the risk CSS
     * class. It ends inside an open row that sensCategoryHeader continues.
     */
    String sensCategoryTitle     =  "<h3> Tables Detected within Sensitive Category: %s </h3>"+
            "<table id=\"%s\" name=\"%s\" class=\"finding\" cellpadding=\"4\" border=\"0\" role=\"presentation\">"+
            "<tr class=\"ruleid\"><td></td><td> &nbsp </td><td colspan=\"2\"></td></tr>"+
            "<tr><td class=\"%s\" colspan=\"4\"></td></tr>"+
            "<tr><td></td>";

    /**
     * Slots: risk status text, category name, sensitive column count, table count. It leaves a
     * <pre> cell open for sensCategoryTableList, and sensCategoryFooter closes it.
     */
    String sensCategoryHeader    =  "<td class=\"finding_head\">Risk Level</td>" +
            "<td class=\"finding_cell\"> %s </td><td></td></tr>" +
            "<tr><td></td>" +
            "<td class=\"finding_head\">Summary</td>" +
            "<td class=\"finding_cell\"> Found %s within %d Column(s) contained in %d Table(s)</td><td></td></tr>" +
            "<tr><td></td>" +
            "<td class=\"finding_head\">Location</td>" +
            "<td class=\"finding_cell\"><pre>";
    String sensCategoryTableList =  "Tables: %s<br><br>";
    String sensCategoryColumns   =  "Columns for %s: %s<br>";


    String sensCategoryFooter    =  "</pre></td><td></td></tr>"+
            " <tr><td></td><td></td> <td></td><td></td></tr></table>";




    /**
     * Opens the per-table summary; each table then adds one tableDetailsRow.
     */
    String tableDetailsHeader = "<h2> Schema View </h2>" +
                                	 "<h3> Table Summary </h3><table class=\"summary\" border=\"1\" cellpadding=\"4\" rules=\"cols\" summary=\"Summary of report sections\">"+
                                    "<thead><tr><th align=\"left\" scope=\"col\"> Schema</th>" +
                                     "<th class=\"sensitivecategory\" align=\"left\" scope=\"col\" class=tname> Table Name</th>" +
                                     "<th align=\"center\" scope=\"col\"> Columns</th>" +
                                     "<th align=\"center\" scope=\"col\"> Sensitive Columns</th>"+
                                     "<th align=\"center\" scope=\"col\"> Rows</th>"+
                                     "<th class=\"sensitivecategory\" scope=\"col\"> Sensitive Category</th></tr></thead>";

        /**
         * Slots: schema, table, total columns, sensitive columns, rows, and the formatted set of
         * categories.
         */
        String tableDetailsRow =  "<tr><td align=\"left\">%s </td>"+
                                          "<td align=\"left\">%s </td>"+
                                          "<td class=\"number_m\">%d</td>"+
                                          "<td class=\"number_m\">%d </td>"+
                                          "<td class=\"number_m\">%d </td>"+
                                          "<td> %s </td>"+
                                          "</tr>";

        String tableDetailsFooter = "</tfoot></table>";

        String columnsDetailsHeader = "<h2></h2>"+
                                     "<h3> Sensitive Column Details </h3><table class=\"summary\" border=\"1\" cellpadding=\"4\" rules=\"rows\" summary=\"Summary of report sections\">"+
                                     "<thead><tr><th align=\"left\" scope=\"col\"> Schema Name</th>"+
                                     "<th align=\"left\" scope=\"col\"> Table Name</th>"+
                                     "<th align=\"left\" scope=\"col\"> Column Name</th>" +
				                      "<th align=\"left\" scope=\"col\"> Column Comment</th>" +
                                     "<th align=\"left\" class=\"dataclassification\" scope=\"col\"> Sensitive Category</th>" +
                                     "<th align=\"left\" scope=\"col\"> Sensitive Type</th></tr></thead>";

        /**
         * Slots: schema, table, column, comment, category, type, all HTML-escaped by the caller.
         */
        String  columnsDetailsRow =  "<tr><td>%s</td><td> %s </td><td>  %s </td><td class=\"comment\"> %s </td><td> %s</td>"+
                                          "<td > %s </td></tr>";

        String  columnsDetailsFooter = "</tr></tfoot></table>";

    /**
     * Character budget per line when lists are wrapped inside <pre> blocks in the HTML report.
     */
    static final int VIEW_MAX_WIDTH = 60;

    /**
     * colcnt maps a "SCHEMA.TABLE" key to that table's total column count. Sections are written in
     * a fixed order, straight to the file. A missing resource, a file that cannot be created or a
     * missing UTF-8 charset ends the JVM with System.exit(1). Any other IOException only prints a
     * stack trace, leaving a partly written report.
     */
    public void renderHTML(HashMap<String,Integer> colcnt)
    {
        InputStream is = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        FileOutputStream fos = null;
        String line = "";
        try {
            is = View.class.getResourceAsStream("template/report_header.tpl");
            if( is == null)
            {
                DBSAT_Logger.dbsat_log(10,"Resource files Missing");
                System.exit(1);
            }
            br = new BufferedReader(new InputStreamReader(is));
            File file = new File(htmlReportLoc);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                }
                catch(IOException ie)
                {
                    DBSAT_Logger.dbsat_log(10, "Unable to create report at " + htmlReportLoc + " .");
                    DBSAT_Logger.dbsat_printstack(ie);
                    System.exit(1);
                }
            }
            // FileOutputStream without append truncates the file, so each run replaces the
            // previous report.
            fos = new FileOutputStream(file.getAbsoluteFile());
            Charset utf8 = null;
            try {
                utf8 = Charset.forName("UTF-8");
                bw = new BufferedWriter(new OutputStreamWriter(fos, utf8));
            }
            catch(UnsupportedCharsetException ce)
            {
                DBSAT_Logger.dbsat_log(10,"UTF-8 Charset is not supported in this Java virtual machine.");
                DBSAT_Logger.dbsat_printstack(ce);
                System.exit(1);
            }

            // readLine drops line terminators, so the template lines are joined with no newlines,
            // which HTML ignores anyway.
            bw.write(String.format(title, ReportLoc));
            while ((line = br.readLine()) != null) {
                bw.write(line);
            }
            br.close();
            String date = "";
            SimpleDateFormat oldFormat = new SimpleDateFormat("E MMMM dd HH:mm:ss Z yyyy ", Locale.getDefault());
		    // This pattern gives every date in the report one ISO-like form with a literal
		    // trailing Z.
		    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		    Date date1 = new Date();
		    date = newFormat.format(date1);

		    bw.write(String.format(Date_Time, date, View.version));

		    ArrayList<String> metainfo = Model.getMetaInfo();
            // The metainfo list has a variable length. Indexes 0 to 4 are always read. More than 5
            // entries means a multitenant database, with index 5 the container id and index 6 the
            // container name. Each container adds an id/name pair, so 7 entries give "PDB:" and 9 or
            // more, the root's list of containers, give "ROOT:".
            boolean isMultitenant   = metainfo.size() > 5;
            String  containerType   = (metainfo.size() > 7)?"ROOT:":"PDB:";

		    // The creation date at metainfo index 3 is parsed with this pattern. If the text does
		    // not match, the raw string is shown unchanged.
		    oldFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.S", Locale.getDefault());
		    date = "";

		    try {
			    	date1 = oldFormat.parse(metainfo.get(3));
				date = newFormat.format(date1);
		    } catch (ParseException exe) {
				date = metainfo.get(3);
		    }

		    bw.write(DB_ID_1);
            // The same condition guards both the header cell and the value cell, so the columns
            // stay aligned.
            if (isMultitenant)
                bw.write(DB_ID_con);
            bw.write(String.format(DB_ID_2,metainfo.get(2)));
            if (isMultitenant)
			    bw.write(String.format(DB_ID_val,metainfo.get(6)+" ("+containerType+metainfo.get(5)+")"));
            bw.write(String.format(DB_ID_3,metainfo.get(1),metainfo.get(0),metainfo.get(4),date));
            bw.write(String.format(DB_ver_hdr, Model.getDBVersion()));
            bw.write(DB_ver_ftr);
            bw.write(Conf_hdr);
            String conflst[] = Controller.get_conf_details();
            // conflst index 0 holds the pattern files, 1 the scope, 2 the minimum rows and 3 the
            // exclusion file, reordered here to match Conf_options.
            bw.write(String.format(Conf_options,conflst[1],conflst[3],conflst[2],conflst[0]));
            bw.write(Conf_ftr);
            bw.write(Summary_hdr);
            bw.write(Summary_ftr_A);
            // Each value list holds the table, column and row counts at indexes 0, 1 and 2.
            for(Map.Entry<String,ArrayList<Long>> cls:Controller.getclssmry().entrySet())
            {
            		String sensCat = StringUtil.htmlFormat(cls.getKey());
                bw.write(String.format(Summary_ftr_B, sensCat, cls.getValue().get(0), cls.getValue().get(1),cls.getValue().get(2)));
            }
            // Totals come from Controller rather than from summing the rows above, because the
            // footnotes describe them as unique counts.
            bw.write(String.format(Summary_ftr_B_total,"TOTAL",Controller.getTotalTblSens(),Controller.getTotalColSens(),Controller.getTotalRowSens(),""));
            bw.write(Summary_ftr_C);
            bw.write(cond_1);
            bw.write(cond_2);
            bw.write(SensDataHdr);
            ArrayList<String> sensSchemas= Controller.getSchemaSens();
			// List.toString gives "[A, B]", and stripping the brackets leaves "A, B". Escaping
			// happens before wrapping, so the inserted <br> tags are not escaped.
			StringBuilder wrappedSchemas = new StringBuilder(StringUtil.htmlFormat(sensSchemas.toString().replace("[", "").replace("]","")));
			int x  =0;
			// wrap the schema list after roughly VIEW_MAX_WIDTH characters, indented under the label
			while ((x  =wrappedSchemas.indexOf(",",x+VIEW_MAX_WIDTH))!= -1)
			{
				// Each comma found at least 60 characters past the last break becomes ",<br>" plus
				// 28 spaces, the label's length, so the next line sits under the list. x then
				// moves forward so the next search starts beyond the inserted padding.
				wrappedSchemas.replace(x,x+1,",<br>"+String.format("%1$"+"Schemas with sensitive data:".length()+"s"," "));
				x += "Schemas with sensitive data:".length();
			}
            String schemalst = wrappedSchemas.toString();
			// The highest risk across all categories picks the CSS class of the schema block.
			RiskLevel riskdata = Controller.getHighestRiskLevel();
			bw.write(String.format(schemalist,riskdata.getHtmlClass(),Controller.getDetectedRisks(),sensSchemas.size(),schemalst));
            String detailedInfo			= "";
			String Column_list			= "";
            // Category sections come out in the map's iteration order, grouped under its Integer
            // keys.
            for (Map.Entry<Integer, ArrayList<String>> level : Controller.get_sorted_class().entrySet()) {
                for(String each_class:level.getValue())
                {
                		String sensCategory = StringUtil.htmlFormat(each_class);
                    // Reset for each category, because detailedInfo builds this category's table
                    // list.
                    detailedInfo = "";
					int list_len = 0;
					// The status string picks the RiskLevel for the CSS class and is also printed
					// raw as the risk text at 366.
					RiskLevel riskins = RiskLevel.getInstance(Controller.get_class_status(each_class));
					bw.write(String.format(sensCategoryTitle,sensCategory,sensCategory,sensCategory,riskins.getHtmlClass()));
					for(String tblnames:Controller.getSensitiveData().get(each_class).keySet())
					{
						// list_len counts the raw name characters on the current line. Once it
						// passes 52 (60 minus "Tables: "), it resets, and the next name starts a
						// new line indented 8 spaces. For names of 30 and 25 characters, list_len
						// reaches 55 after the second, so the third name wraps.
						if (detailedInfo.isEmpty())
						{
                        		detailedInfo += StringUtil.htmlFormat(tblnames);
						}
						else if (list_len == 0)
						{
                            		detailedInfo += ",<br>"+String.format("%1$"+"Tables: ".length()+"s"," ")+StringUtil.htmlFormat(tblnames);
						}
						else
                            		detailedInfo += ", "+StringUtil.htmlFormat(tblnames);
						list_len = list_len+tblnames.length();
						if(list_len > (VIEW_MAX_WIDTH-"Tables: ".length()))
							list_len = 0;
					}
                    int senscnt = 0;
                    for(Map.Entry<String,ArrayList<Column_Data>> tbl:Controller.getSensitiveData().get(each_class).entrySet())
                    {
                        list_len = 0;
                        ArrayList<Column_Data> tmplist = tbl.getValue();
                        Column_list = "";
                        // senscnt sums the sensitive columns over all tables in the category and
                        // becomes the column count in the summary line.
                        senscnt = senscnt + tmplist.size();
                        for(int i=0;i<tmplist.size();i++)
                        {
                            if(Column_list.length() > 0)
                            {
                                if(list_len > 0)
                                {
                                    Column_list += ", ";
                                }
                                else
                                {
                                    Column_list += ", <br>"+ String.format("%1$" + ("Columns for: ".length()+tbl.getKey().length()) + "s", " ");
                                }
                            }
                            Column_list += tmplist.get(i).Column_name;
                            list_len = list_len + tmplist.get(i).Column_name.length();
                            if(list_len > (VIEW_MAX_WIDTH-tbl.getKey().length()))
                                list_len = 0;
                        }

                    }

                    // The table count is the number of tables under this category, and the
                    // category name is shown upper-cased after escaping.
                    bw.write(String.format(sensCategoryHeader,Controller.get_class_status(each_class),sensCategory.toUpperCase(), senscnt , Controller.getSensitiveData().get(each_class).keySet().size() ));
					bw.write(String.format(sensCategoryTableList,detailedInfo));
					bw.write(sensCategoryFooter);

                }
            }
			bw.write(tableDetailsHeader);
			String prevshm = "";
			// Keys are "SCHEMA.TABLE". Both tables below split the key on its dots, so a key
			// without a dot would make substring throw StringIndexOutOfBoundsException.
			for(Map.Entry<String,ArrayList<Column_Data>> tbldetails:Controller.getTableDetails().entrySet())
			    {
					ArrayList<Column_Data> collist  = tbldetails.getValue();
					// A TreeSet gives each table's categories sorted and without duplicates before
					// SetUtil formats them.
					Set<String> sensCatSet = new TreeSet<>();
					for(int i=0;i<collist.size();i++)
					{
						String sc = collist.get(i).Class;
						if(!sensCatSet.contains(sc))
						  sensCatSet.add(sc);

					}

					String rel = tbldetails.getKey();
					// The table name is taken after the last dot and the schema before the first
					// dot; for "HR.EMPLOYEES" that gives HR and EMPLOYEES.
					String nm = StringUtil.htmlFormat(rel.substring(rel.lastIndexOf(".")+1));
					String shm = StringUtil.htmlFormat(rel.substring(0,rel.indexOf(".")));
					String sensCats = SetUtil.htmlFormat(sensCatSet);
					// The row count comes from the first column entry, so each list must be
					// non-empty. If colcnt has no entry for the key, %d prints "null".
					bw.write(String.format(tableDetailsRow,shm,nm,colcnt.get(rel),collist.size(),collist.get(0).num_rows, sensCats));
				}
			bw.write(tableDetailsFooter);
			prevshm = "";
			bw.write(columnsDetailsHeader);
			for(Map.Entry<String,ArrayList<Column_Data>> tbldetails:Controller.getTableDetails().entrySet())
			    {
					ArrayList<Column_Data> collist  = tbldetails.getValue();
				   // Sorts each table's column list in place with Col_Data_Comparator before its
				   // rows are written.
				   Collections.sort(collist, new Col_Data_Comparator());
					for(int i=0;i<collist.size();i++)
					{
						// A null comment is shown as "--" so the cell is never empty.
						String cmnt = collist.get(i).Column_Comment == null? "--": collist.get(i).Column_Comment;
						String rel = tbldetails.getKey();
						String nm = StringUtil.htmlFormat(rel.substring(rel.lastIndexOf(".")+1));
						String shm = StringUtil.htmlFormat(rel.substring(0,rel.indexOf(".")));
						String sensCat = StringUtil.htmlFormat(collist.get(i).Class);
						String sensType = StringUtil.htmlFormat(collist.get(i).sensitive_type);
						if(shm.equals(prevshm) )
					    {
							bw.write(String.format(columnsDetailsRow, shm,   nm, StringUtil.htmlFormat(collist.get(i).Column_name), StringUtil.htmlFormat(cmnt), sensCat, sensType));
					    }
					    else
					    {
					    		prevshm = shm;
							bw.write(String.format(columnsDetailsRow, shm,   nm, StringUtil.htmlFormat(collist.get(i).Column_name), StringUtil.htmlFormat(cmnt), sensCat, sensType));
					    }
                    }
				}
			bw.write(columnsDetailsFooter);
		bw.flush();

		// The statistics date gets the same parse-or-show-raw treatment as the creation date.
		oldFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.S", Locale.getDefault());
		try {
			date1 = oldFormat.parse(Model.getStatDate());
			date = newFormat.format(date1);
		} catch (ParseException exe) {
			date = Model.getStatDate();
		}
		bw.write(String.format(Stat_date,date));
		is = View.class.getResourceAsStream("template/report_footer.tpl");
		if( is == null)
	  	   {
			DBSAT_Logger.dbsat_log(10,"Resource files Missing");
			System.exit(1);
	  	   }
		br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				bw.write(line);
			}
		bw.flush();
		bw.close();
		br.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        // Each stream is closed in its own try, so a failure closing one still lets the others
        // close. Those failures are logged at level 1.
        try{if(is != null)is.close();}
        catch(IOException ixe){
            DBSAT_Logger.dbsat_log(1, ixe.getLocalizedMessage());}
        try{if(br != null)br.close();}
        catch(IOException ixe){
            DBSAT_Logger.dbsat_log(1, ixe.getLocalizedMessage());}
        try{if(bw != null){bw.flush();bw.close();}}
        catch(IOException ixe){
            DBSAT_Logger.dbsat_log(1, ixe.getLocalizedMessage());}
        try{if(fos != null)fos.close();}
        catch(IOException ixe){
            DBSAT_Logger.dbsat_log(1, ixe.getLocalizedMessage());}

    }

    }

    /**
     * Writes the CSV report and returns 0. IO errors are logged through dbsat_printstack rather
     * than thrown, while a missing UTF-8 charset exits the JVM.
     */
    public int renderCSV()
    {
        File file = null;
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        OutputStreamWriter outwriter = null;
        try{
            file = new File(csvReportLoc);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file.getAbsoluteFile());
            Charset utf8 = null;
            try {
                utf8 = Charset.forName("UTF-8");
                outwriter = new OutputStreamWriter(fos, utf8);
                bw = new BufferedWriter(outwriter);
            }
            catch(UnsupportedCharsetException ce)
            {
                DBSAT_Logger.dbsat_log(10,"UTF-8 Charset is not supported in this Java virtual machine.");
                DBSAT_Logger.dbsat_printstack(ce);
                System.exit(1);
            }
            String prevshm = "";
            // The first line is a sep= hint that spreadsheet programs honoring it use to pick the
            // comma as separator. The header line with nine columns follows.
            bw.write("Sep=,\n");
			bw.write("SCHEMA_NAME,TABLE_NAME,COLUMN_NAME,DATA_TYPE,SENSITIVE_CATEGORY,SENSITIVE_TYPE,FULLY_QUALIFIED_COLUMN_NAME,NUM_ROWS,COLUMN_COMMENT\n" );
			for(Map.Entry<String,ArrayList<Column_Data>> tbldetails:Controller.getTableDetails().entrySet()) {
					ArrayList<Column_Data> collist = tbldetails.getValue();
					for (int i = 0; i < collist.size(); i++) {
						// double embedded quotes so the quoted CSV field stays intact
						String cmnt = collist.get(i).Column_Comment == null ? "" : collist.get(i).Column_Comment.replace("\"", "\"\"");
						String rel = tbldetails.getKey();
						String nm = rel.substring(rel.lastIndexOf(".") + 1);
						String shm = rel.substring(0, rel.indexOf("."));
						// Text fields are wrapped in double quotes, and NUM_ROWS is written bare.
						// NUM_ROWS is taken from the table's first column entry, so every row of
						// one table shows the same count.
						bw.write("\"" + shm + "\",\"" + nm + "\",\"" + collist.get(i).Column_name + "\",\"" + collist.get(i).Column_type + "\",\"" + collist.get(i).Class + "\",\"" + collist.get(i).sensitive_type + "\",\"" + shm + "." + nm + "." + collist.get(i).Column_name + "\"," + collist.get(0).num_rows + ",\"" + cmnt + "\"" +
								"\n");
					}
			    	// Flushes after each table so earlier tables reach the file even if a later
			    	// write fails.
			    	bw.flush();
			}
			bw.flush();
			bw.close();
        }
		catch(IOException ixe)
        {
            DBSAT_Logger.dbsat_printstack(ixe);
        }finally {
            // Each close sits in its own try, so one failure does not skip the rest; failures are
            // logged at level 1.
            try{if(fos != null)fos.close();}
            catch(IOException ixe){
                DBSAT_Logger.dbsat_log(1, ixe.getLocalizedMessage());}
            try{if(outwriter != null)outwriter.close();}
            catch(IOException ixe){
                DBSAT_Logger.dbsat_log(1, ixe.getLocalizedMessage());}
            try{if(bw != null)bw.close();}
            catch(IOException ixe){
                DBSAT_Logger.dbsat_log(1, ixe.getLocalizedMessage());}
        }
        return 0;
    }
}
