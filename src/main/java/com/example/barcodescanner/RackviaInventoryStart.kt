package com.example.barcodescanner

// ─── Pradžia ir atsigavimas ──────────────────────────────────────────────

fun rackviaInvActiveWorkText(work: InvActiveWork): String =
    "Telefone yra neužbaigtas darbas (${work.text}). Naują INVENTORIZACIJĄ galima pradėti tik jį užbaigus."
