<%@ taglib prefix="cy" uri="/WEB-INF/cylator.tld" %>
<html>
<body>
<cy:cylator inc="inc/" imagepath="/var/scans/" imagename="scan.jpg" />
</body>
</html>
