# boss (field): stands at the south end; a boss fight (no escape), gone once beaten
function init
    self.initSprite "/npc/boss.png" "/npc/boss.sprite"
    self.setName "山大王"
    beaten = data.getMainLabel 1
    if beaten == 1 goto gone
    self.setAlive true
:gone

function touchScript
    self.toDialogue 0 0 "此山是我开，此树是我栽！要想从此过，留下买路财！"
    main.fightBackGroud "/picture/fightField.png"
    main.setIsFightEnd 0
    main.toFightBoss 1 10 10 10
    main.logo
    data.setMainLabel 1 1
    self.setAlive false
    main.toDialogue 0 0 "山大王被打败了，野外太平了。"
    map.setState 3
