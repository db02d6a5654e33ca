/*
 * Wraps an after action; code 200 is the only success path, and every other status goes to
 * Api.err.
 */
package com.dalnodor.source

// saveSound — kết quả lưu: 200 thì áp dụng, làm mới rồi gọi after; lỗi thì toast.
	class SaveSoundResult(private val after: () -> Unit) : (Sender.Res) -> Unit {
    override fun invoke(r: Sender.Res) {
        if (r.code == 200) {
            // áp cấu hình âm thanh server trả về
            Api.applySound(Overlay.app, r.json?.optJSONObject("sound"))
            Overlay.refreshNow()
            after()
        } else {
            Overlay.toast(Api.err(r))
        }
    }
}
