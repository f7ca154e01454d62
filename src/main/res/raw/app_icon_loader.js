/* Fills img.app-icon[data-package] elements that have no src with the app icon URL from the
   Android bridge. Injected after every page load; safe to run more than once. */
(function () {
  var A = window.Android;
  if (!A || typeof A.getAppIconUrl !== "function" || !document.documentElement) return;

  function fill() {
    var imgs = document.querySelectorAll("img.app-icon[data-package]");
    for (var i = 0; i < imgs.length; i++) {
      var img = imgs[i], pkg = img.getAttribute("data-package");
      if (!pkg || img.getAttribute("src") || img.getAttribute("data-icon-tried")) continue;
      img.setAttribute("data-icon-tried", "1");
      try {
        var r = JSON.parse(A.getAppIconUrl(pkg));
        if (r && r.success && r.data) {
          img.onerror = function () { this.style.visibility = "hidden"; };
          img.src = r.data;
        }
      } catch (e) {
      }
    }
  }

  fill();
  if (window.__appIconLoaderInstalled || typeof MutationObserver !== "function") return;
  window.__appIconLoaderInstalled = true;
  var timer = 0;
  new MutationObserver(function () {
    if (!timer) timer = setTimeout(function () { timer = 0; fill(); }, 50);
  }).observe(document.documentElement, { childList: true, subtree: true });
})();
