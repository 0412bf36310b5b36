# a person with a choice dialogue (town)
function init
    self.initSprite "/npc/man.png" "/npc/man.sprite"
    self.setName "老人"
    self.setAlive true

function touchScript
    main.toSelectDialogue 0 0 "是\u0007不是" "年轻人，你是第一次来镇上吗？"
    s = main.getSelect
    if s == 1 goto no
    self.toDialogue 0 0 "镇南大门外的野外有山贼出没，先去店里买些装备吧。"
    goto bye
:no
    self.toDialogue 0 0 "那你一定听说过山大王了，他就在野外的最南边。"
:bye
    map.setState 3
