// 利用量の表を長押しするとアプリに知らせる。アプリは振動してから tapholdCallback() を呼ぶ
$(function () {
    $("#usage").on("taphold", function () {
        app.taphold();
    });
});

// 30日分の履歴の行を表示または非表示にする
function tapholdCallback() {
    $(".backlog").toggle();
}
