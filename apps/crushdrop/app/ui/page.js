/* Shared by CrushDrop's pages: waits for the window's bridge (window.ipcRenderer, injected once
   the page has loaded), applies the stored theme, and reads form fields. */
function whenBridge(start) {
  window.addEventListener("load", function wait() {
    if (window.ipcRenderer) start(window.ipcRenderer);
    else setTimeout(wait, 50);
  });
}

function applyTheme(ipc) {
  document.documentElement.setAttribute("data-theme", ipc.sendSync("get-ui-theme-sync") || "light");
}

function field(id) {
  return document.getElementById(id);
}
