import java.util.Comparator;

/**
 * RiskLevel Enum
 * 
 * @param value_str - label associated with risk level
 * @param value_level - comparison value for RiskLevel
 * @param value_cssclass - CSS class label for html
 * @see RiskLevel#getInstance(String)
 * @see RiskLevel#riskLevelComparator
 */
enum RiskLevel {  
  // Enumeration instances
  LOW_RISK("Low Risk", 1, "sev1"),
  /**
   * On equal levels the comparator returns 0 and getLowestRisk keeps the first declared.
   */
  MEDIUM_RISK("Medium Risk", 2, "sev2"),
  HIGH_RISK("High Risk", 3, "sev3");
  
  private final String value;
  private final int riskLevel;
  private final String htmlClass;
  
  /**
   * Compare Risk Levels by numeric value, highest first.
   */
  public static final Comparator<RiskLevel> riskLevelComparator = new Comparator<RiskLevel>() {
    @Override
    public int compare(RiskLevel d1, RiskLevel d2) {
      // The negated difference sorts descending: HIGH_RISK (3), then MEDIUM_RISK (2), then
      // LOW_RISK (1).
      return -1*(d1.getRiskLevel() - d2.getRiskLevel());
    }
  };
  
  /**
   * RiskLevel default constructor.
   * 
   * @param value_str - meaningful/readable string representing risk level
   * @param value_level - numeric value for comparison purposes (i.e. > and <, etc)
   * @param value_cssClass - String associated with the CSS class for html tags
   * @see RiskLevel#getInstance(String)
   */
  RiskLevel(String value_str, int value_level, String value_cssClass){
    value = value_str;
    riskLevel = value_level;
    htmlClass = value_cssClass;
  }
  
  /**
   * Retrieve RiskLevel instance by label
   * 
   * @param value - string to search for
   * @return RiskLevel instance associated with value
   * @see RiskLevel#RiskLevel(String, int, String)
   * @see RiskLevel#getRiskLevel()
   * @see RiskLevel#getHtmlClass()
   * @see RiskLevel#getValue()
   */
 public static RiskLevel getInstance(String value) {
   if (value == null || value.isEmpty()){
     return null;
   }
   for(RiskLevel risk:RiskLevel.values()){
     // Matching trims the input and ignores case, so " high risk " gives HIGH_RISK; null, empty or
     // unknown text gives null.
     if(risk.getValue().equalsIgnoreCase(value.trim())) {
       return risk;
     }
   }
   return null;
 }
 
 /**
  * Return numeric value of RiskLevel
  * 
  * @return integer value associated with this RiskLevel
  * @see RiskLevel#RiskLevel(String, int, String)
  */
 public int getRiskLevel(){
   return riskLevel;
 }
 
 /**
  * Returns CSS class label for Risk Level
  * @return String of CSS class label for html rendering
  * @see RiskLevel#RiskLevel(String, int, String)
  */
 public String getHtmlClass(){
   return htmlClass;
 }
 
 /**
  * String representation of RiskLevel
  * 
  * @return String representing Risk Level
  * @see RiskLevel#RiskLevel(String, int, String)
  */
 public String getValue(){
   return value;
 }
 
 public static RiskLevel getLowestRisk() {
   // Picks the constant with the smallest level, LOW_RISK with the current values; null only if
   // the enum had no constants.
   int level = Integer.MAX_VALUE;
   RiskLevel r = null;
   for(RiskLevel risk: RiskLevel.values()) {
     if(risk.getRiskLevel() < level) {
       level = risk.getRiskLevel();
       r = risk;
     }
   }
   return r;
 }
}
