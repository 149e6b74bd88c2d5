/*
 * CrushDrop's script for every page of both layers, after the bridge: a click on the server
 * page's Logout control (#electronAppLogoutButton, in the page or in its upload frame) is reported
 * as crushdrop-logout, so CrushDrop takes the page's next login page for a logout, not for a lost
 * session. It runs in the top page only and watches the page's same-origin frames from there.
 */
(function () {
  if (window.top !== window || window.__crushdropPages) return;
  window.__crushdropPages = true;
  function watch(doc) {
    if (!doc || doc.__crushdropWatched) return;
    doc.__crushdropWatched = true;
    doc.addEventListener("click", function (event) {
      var target = event.target && event.target.closest ? event.target.closest("#electronAppLogoutButton") : null;
      if (target && window.ipcRenderer) window.ipcRenderer.send("crushdrop-logout");
    }, true);
  }
  function frame(element) {
    try {
      watch(element.contentDocument);
    } catch (e) {
      // a frame of another origin: not watched
    }
  }
  watch(document);
  Array.prototype.forEach.call(document.querySelectorAll("iframe"), frame);
  // a frame's load event reaches the document's capturing listeners: each new frame document is watched
  document.addEventListener("load", function (event) {
    if (event.target && event.target.tagName === "IFRAME") frame(event.target);
  }, true);
})();
