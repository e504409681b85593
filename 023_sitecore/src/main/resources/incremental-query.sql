-- Changes to the items at and below a path since a time, one page of them, oldest first, read from
-- the master database (SQL Server; H2 in MSSQLServer mode reads it as well). An item's path is built
-- from the names up its ParentID chain, over the live items and, for deleted ones, the recycle bin.
-- The chain is followed through 24 ancestors (the one recursive form, WITH RECURSIVE, is one that
-- SQL Server refuses); '/' + NULL is NULL, which CONCAT leaves out.
-- Parameters: 1 the path followed by %, 2 the time (UTC, as Sitecore keeps its dates), 3 the page
-- size, 4 the page number (from 1), 5 the page size again.
WITH Nodes (ID, Name, ParentID) AS (
  SELECT ID, Name, ParentID FROM Items
  UNION ALL
  SELECT a.ItemId, a.Name, a.ParentID FROM ArchivedItems a
  WHERE NOT EXISTS (SELECT 1 FROM Items i WHERE i.ID = a.ItemId)
)
SELECT c.ID, c.ItemPath, c.Name, c.Action, c.Date FROM (
  SELECT q.ItemID AS ID, q.Action AS Action, q.Date AS Date, n.Name AS Name, CONCAT(
    '/' + a24.Name, '/' + a23.Name, '/' + a22.Name, '/' + a21.Name, '/' + a20.Name, '/' + a19.Name,
    '/' + a18.Name, '/' + a17.Name, '/' + a16.Name, '/' + a15.Name, '/' + a14.Name, '/' + a13.Name,
    '/' + a12.Name, '/' + a11.Name, '/' + a10.Name, '/' + a9.Name, '/' + a8.Name, '/' + a7.Name,
    '/' + a6.Name, '/' + a5.Name, '/' + a4.Name, '/' + a3.Name, '/' + a2.Name, '/' + a1.Name,
    '/' + n.Name
  ) AS ItemPath
  FROM PublishQueue q
  JOIN Nodes n ON n.ID = q.ItemID
  LEFT JOIN Nodes a1 ON a1.ID = n.ParentID
  LEFT JOIN Nodes a2 ON a2.ID = a1.ParentID
  LEFT JOIN Nodes a3 ON a3.ID = a2.ParentID
  LEFT JOIN Nodes a4 ON a4.ID = a3.ParentID
  LEFT JOIN Nodes a5 ON a5.ID = a4.ParentID
  LEFT JOIN Nodes a6 ON a6.ID = a5.ParentID
  LEFT JOIN Nodes a7 ON a7.ID = a6.ParentID
  LEFT JOIN Nodes a8 ON a8.ID = a7.ParentID
  LEFT JOIN Nodes a9 ON a9.ID = a8.ParentID
  LEFT JOIN Nodes a10 ON a10.ID = a9.ParentID
  LEFT JOIN Nodes a11 ON a11.ID = a10.ParentID
  LEFT JOIN Nodes a12 ON a12.ID = a11.ParentID
  LEFT JOIN Nodes a13 ON a13.ID = a12.ParentID
  LEFT JOIN Nodes a14 ON a14.ID = a13.ParentID
  LEFT JOIN Nodes a15 ON a15.ID = a14.ParentID
  LEFT JOIN Nodes a16 ON a16.ID = a15.ParentID
  LEFT JOIN Nodes a17 ON a17.ID = a16.ParentID
  LEFT JOIN Nodes a18 ON a18.ID = a17.ParentID
  LEFT JOIN Nodes a19 ON a19.ID = a18.ParentID
  LEFT JOIN Nodes a20 ON a20.ID = a19.ParentID
  LEFT JOIN Nodes a21 ON a21.ID = a20.ParentID
  LEFT JOIN Nodes a22 ON a22.ID = a21.ParentID
  LEFT JOIN Nodes a23 ON a23.ID = a22.ParentID
  LEFT JOIN Nodes a24 ON a24.ID = a23.ParentID
) c
WHERE c.ItemPath LIKE ?
  AND c.Date >= ?
  AND c.Action IN ('Created', 'Saved', 'VersionAdded', 'VersionRemoved', 'Moved', 'Deleted')
ORDER BY c.Date, c.ID, c.Action
OFFSET ? * (? - 1) ROWS FETCH NEXT ? ROWS ONLY
