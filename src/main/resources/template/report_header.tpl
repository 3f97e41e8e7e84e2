<body>
<style>
body { font-family: Arial, Helvetica, sans-serif; font-size: 14px; }
th { background-color: #e8e8e8; }
td.sev1 { background-color: #3c9a3c; height: 6px; }
td.sev2 { background-color: #e8a317; height: 6px; }
td.sev3 { background-color: #c0392b; height: 6px; }
td.finding_head { font-weight: bold; vertical-align: top; }
td.number, td.total, td.number_m { text-align: right; }
</style>
<h1>Sensitive Data Discovery Report</h1>
