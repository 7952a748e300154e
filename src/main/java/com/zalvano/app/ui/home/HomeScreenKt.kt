/*
 * Holds fixed content for the home screen, all private to this file and read-only: motivational
 * lines for riding out a smoking craving, a short set of dark burn particles, and general
 * encouragement lines about staying smoke-free.
 */
package com.zalvano.app.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Eight lines aimed at the moment of a craving, each urging the reader to wait it out or remember
 * their progress.
 */
private val CRAVING_LINES = listOf(
    "烟瘾来袭通常只持续 3 分钟——深呼吸，喝口水，让它过去。",
    "此刻点烟，明早的你会后悔；此刻忍住，今晚的你会自豪。",
    "你已经不是烟的宿主了，把身体的主权拿回来。",
    "一支烟烧掉的不只是健康，还有今天攒下的积分。",
    "想想你答应过自己的事，一次都别失信。",
    "你的肺部正在悄悄修复，再给它一点时间。",
    "每一次拒绝烟瘾，戒断成功的天数就更长一天。",
    "烟瘾在骗你：它说就一支，其实想要的是你的全部坚持。"
)

/**
 * Four particles in near-black greys; the first value steps up by 250 per entry, from 0 to 750.
 */
private val BURN_PARTICLES: List<BurnParticle> = listOf(
    BurnParticle(0f, 1300f, 4, 0.62f, 0.34f, 0.011f, Color(0xFF222222)),
    BurnParticle(250f, 1600f, 3, 0.67f, 0.44f, 0.009f, Color(0xFF2B2B2B)),
    BurnParticle(500f, 1800f, 3, 0.58f, 0.52f, 0.008f, Color(0xFF222222)),
    BurnParticle(750f, 1400f, 4, 0.69f, 0.58f, 0.010f, Color(0xFF272727)),
)

/**
 * Twelve broader encouragements about money saved, health and self-control, kept separate from the
 * craving lines.
 */
private val ENCOURAGEMENTS = listOf(
    "今日克制，明日自由——自律的尽头是真正的轻松。",
    "每一根没点的烟，都是你给未来自己的一份礼物。",
    "钱包鼓了，肺清了，生活正在悄悄奖励坚持的你。",
    "戒掉的不只是烟，更是被欲望支配的旧自己。",
    "今天不抽，是对昨天那个抽烟自己最体面的告别。",
    "你与更好的自己之间，只差一个'忍住'。",
    "连续戒断不是奇迹，是每一次'不要'堆出来的勋章。",
    "烟瘾会褪，财富会攒，习惯会成为你的新底色。",
    "今天省下的一包烟钱，是明天某顿美食的预付款。",
    "把'我就抽一根'改写成'我就不抽'，你已经赢了。",
    "自律不是惩罚自己，是把自由从烟里夺回来。",
    "回头看，你比自己想象的更坚定。"
)
