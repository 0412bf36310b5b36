# purchase panel (self = PurchaseScreen "noteMessade"): the SMS offers.
# Billing is a stand-in (stubs/app/game/PendingRequest): it answers unpaid, so send shows the failure page and grants nothing.

# the offer list: 1 map menu (right soft key), 2 a person (main.sellNpc), 3 the fly key (9)
function init
    m = noteMessade.getNoteModle
    if m == 2 goto npc
    if m == 3 goto fly
    noteMessade.addNoteButton "购买金钱"
    noteMessade.addNoteButton "购买经验"
    noteMessade.addNoteButton "双倍金钱"
    noteMessade.addNoteButton "双倍经验"
    goto open
:npc
    noteMessade.addNoteButton "黄金套装"
    noteMessade.addNoteButton "红宝石"
    goto open
:fly
    noteMessade.addNoteButton "七彩云"
:open
    noteMessade.setNoteState 0
    main.toState 14

# the confirmation page of the chosen offer
function main
    t = noteMessade.getNoteContent
    if t == 1 goto t1
    if t == 2 goto t2
    if t == 3 goto t3
    if t == 4 goto t4
    if t == 5 goto t5
    if t == 6 goto t6
    if t == 7 goto t7
    if t == 8 goto t8
    if t == 9 goto t9
    if t == 12 goto t12
    if t == 13 goto t13
    return
:t1
    noteMessade.setNoteString 0 0 "购买金钱/n发送一条短信，获得金钱10000。/n左软键发送，右软键返回。"
    goto page
:t2
    noteMessade.setNoteString 0 0 "购买经验/n发送一条短信，每个人物获得经验10000。/n左软键发送，右软键返回。"
    goto page
:t3
    noteMessade.setNoteString 0 0 "双倍金钱/n发送一条短信，开通双倍金钱：战斗获得的金钱加倍。/n左软键发送，右软键返回。"
    goto page
:t4
    noteMessade.setNoteString 0 0 "双倍经验/n发送一条短信，开通双倍经验：战斗获得的经验加倍。/n左软键发送，右软键返回。"
    goto page
:t5
    noteMessade.setNoteString 0 0 "七彩云/n发送一条短信购买七彩云，在地图上按9键飞行。/n左软键发送，右软键返回。"
    goto page
:t6
    noteMessade.setNoteString 0 0 "战斗失败/n发送一条短信即可复活：每个人物升一级，并且每人获得1个雪莲霜。/n左软键发送，右软键放弃（损失一半金钱）。"
    goto page
:t7
    noteMessade.setNoteString 0 0 "黄金套装/n发送一条短信，选择两套黄金装备，放在您的当铺里。/n左软键选择，右软键返回。"
    goto page
:t8
    noteMessade.setNoteString 0 0 "红宝石/n发送一条短信，获得红宝石100个。/n左软键发送，右软键返回。"
    goto page
:t9
    noteMessade.setNoteString 0 0 "驱魂丸/n发送一条短信，获得驱魂丸60个。/n左软键发送，右软键返回。"
    goto page
:t12
    noteMessade.setNoteString 0 0 "升级功能/n发送一条短信，开通20-40级升级功能。/n左软键发送，右软键返回。"
    goto page
:t13
    noteMessade.setNoteString 0 0 "升级功能/n发送一条短信，开通40级以上升级功能。/n左软键发送，右软键返回。"
:page
    noteMessade.setNoteState 1

# sends the SMS and waits for the billing answer
function send
    t = noteMessade.getNoteContent
    if t == 7 goto sms
    noteMessade.setNoteState 2
:sms
    msg = "PAY" + t
    noteMessade.sendSMS "10660000" msg
    ok = noteMessade.isSendTrue
    if ok goto paid
    if t == 6 goto lost
    noteMessade.filed "发送失败：未付费，没有获得任何物品。"
    return
:lost
    noteMessade.setNoteState 3
    return
:paid
    if t == 6 goto revive
    if t == 7 goto sets
    noteMessade.setNoteState 3
    noteMessade.send true
    if t == 1 goto g1
    if t == 2 goto g2
    if t == 3 goto g3
    if t == 4 goto g4
    if t == 5 goto g5
    if t == 8 goto g8
    if t == 9 goto g9
    if t == 12 goto g12
    if t == 13 goto g13
    return
:g1
    main.getMoney 10000
    return
:g2
    noteMessade.experice 10000
    return
:g3
    noteMessade.isDoubleMoney true
    return
:g4
    noteMessade.isDoubleExperice true
    return
:g5
    noteMessade.isCanFly true
    return
:g8
    main.changeRedStone 100
    return
:g9
    main.changeHUN 60
    return
:g12
    noteMessade.levelT true
    return
:g13
    noteMessade.levelF true
    return
:revive
    noteMessade.isAlive true
    noteMessade.setNoteState 3
    noteMessade.send true
    return
:sets
    noteMessade.setNoteState 4
    noteMessade.send true

# after the defeat page: back to the map
function died
    main.clearScript
    main.toState 2
    map.setState 3

# after any other result page
function end
    main.toState 2
