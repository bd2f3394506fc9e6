// CIELAB chart page of the result screen. The app calls these functions through loadUrl("javascript:...")
// and the page answers through the "Android" bridge (loadingEnded, deleteResult, exportCsvOrExcel, ...).
var chart = {};

function canvas() {
    var c = document.getElementById('chart');
    c.width = c.clientWidth;
    c.height = c.clientHeight;
    var g = c.getContext('2d');
    g.clearRect(0, 0, c.width, c.height);
    g.font = '12px sans-serif';
    return {c: c, g: g};
}

function done() {
    if (window.Android) Android.loadingEnded();
}

// lightness bar: L* 100 at the top, 0 at the bottom, one mark per sample
function initializeLightnessData(size, lightness, colors, names, title) {
    chart.lightness = {values: lightness, colors: colors, names: names, title: title};
}

// page 1: chroma (radius, 0..120) against hue angle, plus the lightness bar on the right
function initializeData() {
    var a = Array.prototype.slice.call(arguments);
    if (typeof a[0] === 'boolean') a.shift();
    var chroma = a[0], hue = a[1], colors = a[2], names = a[3], lightness = a[4];
    var d = canvas(), g = d.g, w = d.c.width - 60, h = d.c.height;
    var cx = w / 2, cy = h / 2, r = Math.min(w, h) / 2 - 20;
    g.strokeStyle = '#9e9e9e';
    for (var k = 1; k <= 6; k++) { g.beginPath(); g.arc(cx, cy, r * k / 6, 0, 2 * Math.PI); g.stroke(); g.fillText(20 * k, cx + 3, cy - r * k / 6 + 12); }
    for (var i = 0; i < chroma.length; i++) {
        var rad = hue[i] * Math.PI / 180, dist = chroma[i] / 120 * r;
        dot(g, cx + dist * Math.cos(rad), cy - dist * Math.sin(rad), colors[i], names[i]);
    }
    g.strokeRect(w + 20, 10, 20, h - 20);
    for (var j = 0; j < lightness.length; j++) dot(g, w + 30, 10 + (h - 20) * (1 - lightness[j] / 100), colors[j], '');
    done();
}

// page 2: a* (x) against b* (y); the marker size grows with L*; the references are drawn hollow
function initialize3DScatterPlot(names, l, a, b, colors, refL, refA, refB) {
    var d = canvas(), g = d.g, w = d.c.width, h = d.c.height, s = Math.min(w, h) / 2 - 20;
    g.strokeStyle = '#9e9e9e';
    g.beginPath(); g.moveTo(w / 2 - s, h / 2); g.lineTo(w / 2 + s, h / 2); g.moveTo(w / 2, h / 2 - s); g.lineTo(w / 2, h / 2 + s); g.stroke();
    g.fillText('a*', w / 2 + s - 12, h / 2 - 4); g.fillText('b*', w / 2 + 4, h / 2 - s + 12);
    for (var i = 0; i < a.length; i++) dot(g, w / 2 + a[i] / 128 * s, h / 2 - b[i] / 128 * s, colors[i], names[i], 4 + l[i] / 10);
    for (var j = 0; j < refA.length; j++) { g.beginPath(); g.arc(w / 2 + refA[j] / 128 * s, h / 2 - refB[j] / 128 * s, 4 + refL[j] / 10, 0, 2 * Math.PI); g.stroke(); }
    done();
}

function dot(g, x, y, color, name, radius) {
    g.fillStyle = color;
    g.beginPath(); g.arc(x, y, radius || 6, 0, 2 * Math.PI); g.fill();
    g.strokeStyle = '#000'; g.stroke();
    g.fillStyle = '#000'; if (name) g.fillText(name, x + 8, y - 8);
}

function text(id, value) { var e = document.getElementById(id); if (e) e.textContent = value; }
function setTitle(title) { text('title', title); }
function setDate(date) { text('date', date); }
function setCielabChartTitle(title) { text('chartTitle', title); }
function setTags(json) { chart.tags = JSON.parse(json).tags; }

function table(id, title, headers, columns) {
    var e = document.getElementById(id);
    if (!e) return;
    var html = '<h3>' + title + '</h3><table><tr>';
    for (var i = 0; i < headers.length; i++) html += '<th>' + headers[i] + '</th>';
    html += '</tr>';
    for (var r = 0; r < columns[0].length; r++) {
        html += '<tr>';
        for (var c = 0; c < columns.length; c++) html += '<td>' + columns[c][r] + '</td>';
        html += '</tr>';
    }
    e.innerHTML = html + '</table>';
}

function initializeColorTable(hasRef, names, ids, a420, a520, a620, intensity, tone, title, hName, hId, h420, h520, h620, hInt, hTone) {
    table('colorTable', title, [hName, hId, h420, h520, h620, hInt, hTone], [names, ids, a420, a520, a620, intensity, tone]);
}

function initializeCielabTable(hasRef, names, ids, l, a, b, chroma, hue, colors, title, hName, hId, hL, hA, hB, hC, hH, hColour) {
    table('cielabTable', title, [hName, hId, hL, hA, hB, hC, hH, hColour], [names, ids, l, a, b, chroma, hue, colors]);
}

function initializeDeltaETable(names, ids, dE, colors, dL, dA, dB, dC, dH, title, hName, hId, hE, hColour, hL, hA, hB, hC, hH) {
    table('deltaETable', title, [hName, hId, hE, hColour, hL, hA, hB, hC, hH], [names, ids, dE, colors, dL, dA, dB, dC, dH]);
}

function displayDeleteResult() {
    var e = document.getElementById('actions');
    if (e) e.style.display = 'block';
}

function finishedExportingToPdf() { text('status', ''); }
function finishedExportingChartToImage() { text('status', ''); }
