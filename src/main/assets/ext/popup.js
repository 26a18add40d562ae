const shorts = document.getElementById('shorts');
const pause = document.getElementById('pause');

browser.declarativeNetRequest.getEnabledRulesets().then((ids) => { shorts.checked = ids.includes('shorts'); });
browser.storage.local.get({ pause: false }).then((items) => { pause.checked = items.pause; });

shorts.onchange = () => browser.declarativeNetRequest.updateEnabledRulesets(
  shorts.checked ? { enableRulesetIds: ['shorts'] } : { disableRulesetIds: ['shorts'] });
pause.onchange = () => browser.storage.local.set({ pause: pause.checked });
