// Holds the page's videos paused while the popup's "pause" setting is on.
let paused = false;

const apply = (on) => {
  paused = on;
  if (on) document.querySelectorAll('video').forEach((v) => v.pause());
};

document.addEventListener('play', (e) => { if (paused) e.target.pause(); }, true);
browser.storage.local.get({ pause: false }).then((items) => apply(items.pause));
browser.storage.onChanged.addListener((changes, area) => {
  if (area === 'local' && 'pause' in changes) apply(changes.pause.newValue);
});
