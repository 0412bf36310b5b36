# new game (self = GameWorld): the hero, the town, the start tile
function main
    main.addActor "卫道"
    main.loadMap "/town.map"
    map.setFocusPlayerSite 16 7
    main.music "/music/zhuti.mid"
    main.toState 2
    map.setState 1
    main.toDialogue 0 0 "龙飞来到了小镇。镇上有店铺、仓库、客栈、寺庙和道观，镇南的大门通往野外。"
    map.setState 3
